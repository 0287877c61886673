/*
 * Lists the widget kinds that the service manages. Each kind supplies four intent action strings,
 * for enabling, disabling, reporting a count change and updating, plus a factory for its
 * ReaderAppWidget. The service loops over values() and compares an incoming action with each
 * getter in declaration order, so an action string shared by two constants would only ever reach
 * the first. Each constant overrides all five abstract methods with its own constants.
 */
package com.cyvevo.reader.appwidgets;

public enum ReaderAppWidgetsType {
    STACK_SCROLLABLE_WIDGET {
        @Override
        public String getActionEnableWorkWidget() {
            return ACTION_START_LAST_READ_STACKSCROLLABLE;
        }

        @Override
        public String getActionDisableWorkWidget() {
            return ACTION_STOP_LAST_READ_STACKSCROLLABLE;
        }

        @Override
        public String getActionNumWidgetChange() {
            return ACTION_NUM_LAST_READ_CHANGE_STACKSCROLLABLE;
        }

        @Override
        public String getActionUpdateWidget() {
            return ACTION_UPDATE_LAST_READ_STACKSCROLLABLE;
        }

        @Override
        public ReaderAppWidget getNewAppWidget() {
            return new LastReadStackWidget();
        }
    },

    /**
     * show only one cover for last read book
     */
    ONE_COVER_LAST_READ_WIDGET {
        @Override
        public String getActionEnableWorkWidget() {
            return ACTION_START_LAST_READ_ONE_COVER_WIDGET;
        }

        @Override
        public String getActionDisableWorkWidget() {
            return ACTION_STOP_LAST_READ_ONE_COVER_WIDGET;
        }

        @Override
        public String getActionNumWidgetChange() {
            return ACTION_NUM_LAST_READ_CHANGE_ONE_COVER_WIDGET;
        }

        @Override
        public String getActionUpdateWidget() {
            return ACTION_UPDATE_LAST_READ_ONE_COVER_WIDGET;
        }

        @Override
        public ReaderAppWidget getNewAppWidget() {
            return new OneCoverLastReadAppWidget();
        }
    };

    /**
     * The constant bodies share these private strings; a sender must use exactly the same text,
     * because the service matches actions with String.equals.
     */
    private static final String ACTION_START_LAST_READ_STACKSCROLLABLE = "ch.garrebex.bookshelf.appwidget.action.START_LAST_READ_STACKSCROLLABLE";
    private static final String ACTION_STOP_LAST_READ_STACKSCROLLABLE = "ch.garrebex.bookshelf.appwidget.action.STOP_LAST_READ_STACKSCROLLABLE";
    private static final String ACTION_NUM_LAST_READ_CHANGE_STACKSCROLLABLE = "ch.garrebex.bookshelf.appwidget.action.NUM_LAST_READ_CHANGE_STACKSCROLLABLE";
    private static final String ACTION_UPDATE_LAST_READ_STACKSCROLLABLE = "ch.garrebex.bookshelf.appwidget.action.UPDATE_LAST_READ_STACKSCROLLABLE";

    private static final String ACTION_START_LAST_READ_ONE_COVER_WIDGET = "ch.garrebex.bookshelf.appwidget.action.START_LAST_READ_ONE_COVER_WIDGET";
    private static final String ACTION_STOP_LAST_READ_ONE_COVER_WIDGET = "ch.garrebex.bookshelf.appwidget.action.STOP_LAST_READ_ONE_COVER_WIDGET";
    private static final String ACTION_NUM_LAST_READ_CHANGE_ONE_COVER_WIDGET = "ch.garrebex.bookshelf.appwidget.action.NUM_LAST_READ_CHANGE_ONE_COVER_WIDGET";
    private static final String ACTION_UPDATE_LAST_READ_ONE_COVER_WIDGET = "ch.garrebex.bookshelf.appwidget.action.UPDATE_LAST_READ_ONE_COVER_WIDGET";

    public abstract String getActionEnableWorkWidget();

    public abstract String getActionDisableWorkWidget();

    /**
     * The service answers this action by calling numWidgetChange on the registered object, and
     * ignores it when the type is not registered.
     */
    public abstract String getActionNumWidgetChange();

    /**
     * Unlike the other three actions, a match on this one does not stop the service's search over
     * the types.
     */
    public abstract String getActionUpdateWidget();

    public abstract ReaderAppWidget getNewAppWidget();
}
