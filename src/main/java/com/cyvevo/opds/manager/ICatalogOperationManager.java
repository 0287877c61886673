/*
 * Declares storing and reading a login and password keyed by a long id.
 */
package com.cyvevo.opds.manager;

public interface ICatalogOperationManager {
    public void updateLoginPassword(long id, String login, String password);
    public String getLogin(long id);
    public String getPassword(long id);
}
