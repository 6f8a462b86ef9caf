/*
 * Keeps Android alarms and notifications in step with the cached schedule data. schedule reads
 * unplaced blocks, events with reminders and pending reschedule proposals, then registers one
 * broadcast alarm per string key and records the keys and times in shared preferences. When an
 * alarm fires, deliver re-checks the session and the item, may post a notification, and then calls
 * schedule again so the next round is registered. One key names the PendingIntent, the stored
 * "alarmTime:" entry and, through its hashCode, the notification id. The public entry points are
 * synchronized on the object, so runs of schedule and deliver never interleave.
 */
package app.braveren

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

object ReminderScheduler {
  /**
   * The key is encoded into the intent's data URI, so each key gets its own PendingIntent even
   * though the request code is always 0. FLAG_UPDATE_CURRENT refreshes the "key" extra when a key
   * is reused.
   */
  private fun pending(ctx: Context, key: String) = PendingIntent.getBroadcast(ctx, 0, Intent(ctx,ReminderReceiver::class.java).setData(Uri.parse("braveren://alarm/${Uri.encode(key)}")).putExtra("key",key), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  /**
   * Cancels every alarm listed in "alarmKeys", clears all of this app's notifications and empties
   * both key sets. Stored "alarmTime:" entries are not removed here.
   */
  @Synchronized fun cancelAll(ctx: Context) {
    val p=Repository(ctx).getPrefs(); val m=ctx.getSystemService(AlarmManager::class.java)
    p.getStringSet("alarmKeys",emptySet())!!.forEach{m.cancel(pending(ctx,it))}
    ctx.getSystemService(NotificationManager::class.java).cancelAll()
    p.edit().putStringSet("alarmKeys",emptySet()).putStringSet("notificationKeys",emptySet()).apply()
  }
  @Synchronized fun restoreOnLaunch(ctx: Context){
    val repo=Repository(ctx); val editor=repo.getPrefs().edit()
    // With every "alarmTime:" entry gone, the recorded time falls back to Long.MIN_VALUE, so the
    // following schedule call registers each alarm afresh instead of reusing a stored time.
    repo.getPrefs().all.keys.filter{it.startsWith("alarmTime:")}.forEach(editor::remove); editor.apply()
    if(repo.getToken().isNotBlank()) schedule(ctx)
  }

  // A changed timing rule resets the handled marker so the next occurrence is recomputed.
  private fun nextEvent(ctx: Context, e: JSONObject, now: Instant): Instant? {
    val p = Repository(ctx).getPrefs(); val id = e.getString("id")
    // The lead is in seconds: reminderMinutes 10 gives 600.
    val lead = e.getLong("reminderMinutes") * 60
    // Joins the five fields with "|". A missing field contributes an empty string through
    // optString.
    val rule = listOf("start","end","repeat","repeatUntil","reminderMinutes").joinToString("|"){e.optString(it)}
    if (p.getString("eventRule:$id", null) != rule)
      p.edit().putString("eventRule:$id", rule).remove("eventHandled:$id").apply()
    // The search starts at the later of now plus the lead and the event's first start. Occurrences
    // are collected from now up to 2764800 seconds (32 days) past that point.
    val from = maxOf(now.plusSeconds(lead), Instant.parse(e.getString("start")))
    val to = from.plusSeconds(2764800)
    val windows = occurrences(listOf(e), now, to)
      .map { ReminderPolicy.Window(it.start.toEpochMilli(), it.end.toEpochMilli()) }
    // The lead is passed in milliseconds. With no handled marker stored, Long.MIN_VALUE is passed.
    return ReminderPolicy.nextTrigger(windows, now.toEpochMilli(), lead * 1000,
      p.getLong("eventHandled:$id", Long.MIN_VALUE))?.let(Instant::ofEpochMilli)
  }

  @Synchronized fun schedule(ctx: Context) {
    // Without a token, everything is cancelled and nothing new is registered.
    if(Repository(ctx).getToken().isBlank()){cancelAll(ctx);return}
    val root=Repository(ctx).cached(); val p=Repository(ctx).getPrefs(); val m=ctx.getSystemService(AlarmManager::class.java)
    // keys collects every alarm registered in this run. desired collects the keys whose
    // notifications may stay posted.
    val now=Instant.now(); val keys=mutableSetOf<String>(); val desired=mutableSetOf<String>()
    items(root, "blocks").filter{it.optString("state")=="unplaced"}.forEach{b->
      val expires=at(LocalDate.parse(b.getString("expiresOn")).plusDays(1))
      if(expires>now){val id=b.getString("id");scheduleKey(keys,p,ctx,m,"expire:$id",expires)
        val h=b.optInt("reminderIntervalHours")
        // The interval is in seconds, so h=3 gives 10800. A missing or unparsable nextReminderAt
        // falls back to now plus one interval.
        if(h>0){desired+="block:$id"; val interval=h*3600L; val requested=runCatching{Instant.parse(b.getString("nextReminderAt"))}.getOrDefault(now.plusSeconds(interval))
          // With no "last:" entry, this is the epoch plus the interval, so requested wins. A block
          // reminder that would land at or after expiry gets no alarm, although its key stays in
          // desired.
          val lastDelivered=Instant.ofEpochMilli(p.getLong("last:$id",0)).plusSeconds(interval)
          val next=maxOf(requested,lastDelivered); if(next<expires){scheduleKey(keys,p,ctx,m,"block:$id",next)}}}}
    items(root, "events").filter{!it.isNull("reminderMinutes")}.forEach{e->
      val key="event:${e.getString("id")}"; desired += key
      val trigger = nextEvent(ctx, e, now) ?: return@forEach
      scheduleKey(keys,p,ctx,m,key,trigger,true)}
    // Pending reschedule proposals get a lead alarm and a start alarm.
    val proposals = items(root, "requests").filter {
      it.optString("status") in listOf("suggested", "rescheduling") &&
        it.optString("proposedStart").isNotBlank()
    }
    proposals.forEach { r ->
      val start = Instant.parse(r.getString("proposedStart"))
      val event = items(root, "events").firstOrNull { it.optString("id") == r.optString("eventId") }
      // The lead comes from the linked event's reminderMinutes when it is set. Otherwise it
      // defaults to 900 seconds.
      val reminder = if (event?.isNull("reminderMinutes") == false) event.getLong("reminderMinutes") * 60 else 15 * 60L
      listOf("lead" to start.minusSeconds(reminder), "start" to start).forEach { (phase, sendAt) ->
        val key = "proposal:${r.getString("id")}:${r.optLong("proposalVersion", 0)}:$phase"
        // A phase is skipped once deliver has marked it checked or once the proposed start has
        // passed. A lead time that is already past is clamped to now.
        if (!p.getBoolean("checked:$key", false) && start > now) {
          scheduleKey(keys, p, ctx, m, key, sendAt.coerceAtLeast(now), true)
        }
      }
    }
    if (proposals.any { Instant.parse(it.getString("proposedStart")) > now }) {
      // Fallback sync alarm while a future proposal is still pending.
      val persisted = p.getLong("alarmTime:sync", 0L)
      // Reusing a still-future stored time keeps repeated schedule runs from pushing the sync
      // alarm back. deliver removes that entry, so the round after a sync gets now plus 15
      // minutes.
      val fallback = if (persisted > now.toEpochMilli()) Instant.ofEpochMilli(persisted) else now.plusSeconds(15 * 60)
      scheduleKey(keys, p, ctx, m, "sync", fallback)
    }
    // Cancel alarms that are no longer scheduled so removed items don't fire later.
    val previous = p.getStringSet("alarmKeys", emptySet())!!
    (previous - keys).forEach { key ->
      m.cancel(pending(ctx, key))
      p.edit().remove("alarmTime:$key").apply()
    }
    // Keys of notifications and of last run's alarms are both checked. The policy is given only
    // whether each key is still desired.
    val staleNotifications = (p.getStringSet("notificationKeys", emptySet())!! + previous)
      .filter { ReminderPolicy.shouldCancelNotification(it in desired) }
    // hashCode matches the id that notify posts under.
    staleNotifications.forEach { ctx.getSystemService(NotificationManager::class.java).cancel(it.hashCode()) }
    // The stored notification keys are trimmed to those still desired.
    p.edit()
      .putStringSet("notificationKeys", (p.getStringSet("notificationKeys", emptySet())!!.intersect(desired)))
      .putStringSet("alarmKeys",keys).apply()
  }

  private fun scheduleKey(
    keys: MutableSet<String>, p: SharedPreferences, ctx: Context,
    m: AlarmManager, key: String, at: Instant, requireExact: Boolean = false
  ) {
    // The key is added before the reuse check, so a reused alarm still counts as live and is not
    // cancelled after the run.
    keys += key
    // Skip re-registration when the key is still registered for the same time.
    if (!ReminderPolicy.canReuseAlarm(
        key in p.getStringSet("alarmKeys", emptySet())!!,
        p.getLong("alarmTime:$key", Long.MIN_VALUE),
        at.toEpochMilli()
      )) {
      val i = pending(ctx, key)
      // The fire time is at least one second ahead. The stored time is the requested one, not the
      // clamped one, so later comparisons stay stable.
      val time = maxOf(System.currentTimeMillis() + 1_000, at.toEpochMilli())
      // Exact timing is used only when requested and allowed; below API 31 no permission check is
      // needed. A SecurityException falls back to an inexact alarm.
      if (requireExact && (Build.VERSION.SDK_INT < 31 || m.canScheduleExactAlarms())) {
        try { m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, i) }
        catch (_: SecurityException) { m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, i) }
      } else {
        m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, i)
      }
      p.edit().putLong("alarmTime:$key", at.toEpochMilli()).apply()
    }
  }

  @Synchronized fun deliver(ctx: Context, key: String, online: Boolean, expectedSession: Long) {
    val repo = Repository(ctx)
    // An alarm from a different session does nothing and schedules nothing.
    if(!repo.isSession(expectedSession)) return
    val root=repo.cached()
    if (key == "sync" || key.startsWith("proposal:")) {
      // Mark this alarm as checked, then register the next round.
      repo.getPrefs().edit().putBoolean("checked:$key", true).remove("alarmTime:sync").apply()
      if (online) {
        // Only when online are all events with reminders re-checked, so a due event reminder can
        // be posted from a sync or proposal alarm.
        items(root, "events").filter { !it.isNull("reminderMinutes") }.forEach { deliverEvent(ctx, it) }
      }
      schedule(ctx)
      return
    }
    // This is the text after the first colon. "expire:" keys match neither branch below and only
    // trigger a reschedule.
    val itemId=key.substringAfter(':')
    if(key.startsWith("block:")){
      val b=items(root, "blocks").firstOrNull{it.optString("id")==itemId}
      val now = System.currentTimeMillis()
      if (b != null) {
        val unplaced = b.optString("state") == "unplaced"
        val h = b.optInt("reminderIntervalHours")
        val expires = at(LocalDate.parse(b.getString("expiresOn")).plusDays(1)).toEpochMilli()
        // A missing or unparsable nextReminderAt counts as now; the interval since the last delivery still holds.
        val exactNext = runCatching { Instant.parse(b.getString("nextReminderAt")).toEpochMilli() }.getOrDefault(now)
        if (ReminderPolicy.blockDue(
            unplaced, h, expires, exactNext,
            repo.getPrefs().getLong("last:$itemId", 0), now
          )) {
          // The delivery time is recorded even when offline, so the interval restarts without a
          // notification.
          repo.getPrefs().edit().putLong("last:$itemId",now).apply()
          if (online) notify(ctx,key,b.getString("title"),"还需要 ${b.getInt("estimatedDurationHours")} 小时，找个时间放进日历吧")
        }
      }
    } else if(key.startsWith("event:")) {
      items(root, "events").find{it.optString("id")==itemId&&!it.isNull("reminderMinutes")}?.let{deliverEvent(ctx,it)}
    }
    // Every delivery ends by registering the next round.
    schedule(ctx)
  }

  // Notify only once the computed trigger time has passed.
  private fun deliverEvent(ctx: Context, e: JSONObject) {
    // The trigger is recomputed at delivery time. A null result means nothing is posted.
    val now = Instant.now(); val trigger = nextEvent(ctx, e, now) ?: return
    // Recording the trigger time as handled stops the same occurrence from firing again. The
    // message adds the lead back to show the event's own start.
    if (trigger <= now) {
      Repository(ctx).getPrefs().edit()
        .putLong("eventHandled:${e.getString("id")}", trigger.toEpochMilli()).apply()
      notify(ctx, "event:${e.getString("id")}", e.getString("title"),
        "开始时间：${local(trigger.plusSeconds(e.getLong("reminderMinutes") * 60).toString())}")
    }
  }

  @Synchronized private fun notify(ctx: Context, key: String, title: String, message: String){
    // On API 33 and later without POST_NOTIFICATIONS, this returns before anything is posted or
    // recorded; 0 is PERMISSION_GRANTED.
    if(Build.VERSION.SDK_INT>=33&&ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=0)return
    val manager=ctx.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(NotificationChannel("schedule","日程与积木提醒",NotificationManager.IMPORTANCE_DEFAULT))
    // Tapping the notification opens MainActivity.
    val open=PendingIntent.getActivity(ctx,0,Intent(ctx,MainActivity::class.java),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // Posting again under the same key replaces the earlier notification, because the id is the
    // key's hashCode.
    manager.notify(key.hashCode(),Notification.Builder(ctx,"schedule").setSmallIcon(android.R.drawable.ic_menu_my_calendar).setContentTitle(title).setContentText(message).setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build())
    val p=Repository(ctx).getPrefs()
    // The key is recorded so schedule can later cancel it once it is no longer desired.
    p.edit().putStringSet("notificationKeys",p.getStringSet("notificationKeys",emptySet())!!+key).apply()
  }
}
