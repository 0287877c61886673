package com.cyvevo.bookstall.widget.refresh;

/**
 * Lets the pull-to-refresh container ask the controlled view whether a pull may start.
 */
public interface IRefreshController {
    /**
     * Проверяет, готово ли подконтрольное представление к Pull-To-Refresh.
     * @return true, если готово
     */
    public boolean isReadyToRefresh();
}
