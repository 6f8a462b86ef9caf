/*
 * Converts touch positions on a day-by-hour grid into minutes, hours and day columns. Vertical
 * methods add the scroll offset and subtract the top inset before dividing by the hour height.
 */
package app.braveren;

public final class CalendarCoordinates {
    public static final int SELECTION_MINUTES = 30;

    // Snaps a vertical touch position down to the start of its selection slot, in minutes of the day.
    public static int selectionMinute(float y, float topInset, int scrollOffset, float hourHeight, int firstHour) {
        double minutes = (double) (y - topInset + scrollOffset) / hourHeight * 60.0;
        // The 1e-5 nudge stops a position exactly on a slot boundary from flooring into the slot
        // below; 90 minutes gives slot 3, or 90.
        return firstHour * 60 + (int) Math.floor(minutes / SELECTION_MINUTES + 1e-5) * SELECTION_MINUTES;
    }

    public static int[] selectionRange(int anchorMinute, int focusMinute) {
        // The end adds one slot so the focus slot is covered: anchor 600, focus 540 gives 540 to
        // 630.
        return new int[]{
                Math.min(anchorMinute, focusMinute),
                Math.max(anchorMinute, focusMinute) + SELECTION_MINUTES
        };
    }

    public static int hour(float y, float topInset, int scrollOffset, float hourHeight, int firstHour) {
        return firstHour + (int) Math.floor((y - topInset + scrollOffset) / hourHeight);
    }

    public static int column(float x, float gridLeft, float gridWidth, int dayCount) {
        // Gives -1 outside the grid, on its right edge, or for an empty grid.
        if (gridWidth <= 0 || dayCount <= 0 || x < gridLeft || x >= gridLeft + gridWidth) return -1;
        return (int) ((x - gridLeft) / gridWidth * dayCount);
    }

    public static int movedStartHour(int startHour, int oldIndex, int newIndex) {
        // Start 9 moved from index 3 to 5 gives 11.
        return startHour - (oldIndex - newIndex);
    }
}
