/*
 * Reads and replaces the signed-in user stored in a local SQLite database. addUser empties both
 * tables and inserts one row into each. The read methods look only at the first row and fall back
 * to empty strings when a table is empty. Subclasses must supply onCreate and onUpgrade.
 */
package com.telnezo.peele;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The signed-in user, kept in the tables CURENT_USER and ACCOUNT_TYPE that each screen creates
 * in its own onCreate.
 */
public abstract class DatabaseManager extends SQLiteOpenHelper {

    /**
     * No cursor factory is passed, so SQLite's default cursors are used.
     */
    public DatabaseManager(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public boolean checkUser() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT EMAIL FROM CURENT_USER", null);
        // moveToFirst returns false on an empty table, so the result is false once logout has run.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    private String readUser(String column) {
        // The column name is joined into the SQL text, so only the fixed names from the getters
        // below are ever passed here.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + column + " FROM CURENT_USER", null);
        // Returns "" when the table is empty, which a caller cannot tell apart from a stored empty
        // string.
        String value = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    public String getUserEmail() {
        return readUser("EMAIL");
    }

    public String getUserPassword() {
        return readUser("PASSWORD");
    }

    public String getUserName() {
        return readUser("NAME");
    }

    public String[] check_account() {
        // Index 0 holds the account type and index 1 the organization. Both stay "" when
        // ACCOUNT_TYPE has no row.
        String[] account = {"", ""};
        Cursor cursor = getReadableDatabase().rawQuery("SELECT TYPE, ORGANIZATION FROM ACCOUNT_TYPE", null);
        if (cursor.moveToFirst()) {
            account[0] = cursor.getString(0);
            account[1] = cursor.getString(1);
        }
        cursor.close();
        return account;
    }

    public void addUser(String email, String password, String name, String type, String organization) {
        SQLiteDatabase db = getWritableDatabase();
        // Clearing first keeps only the new user in both tables, so the single-row reads above
        // return this user.
        logout();
        db.execSQL("INSERT INTO CURENT_USER (EMAIL, PASSWORD, NAME) VALUES (?, ?, ?)", new Object[]{email, password, name});
        db.execSQL("INSERT INTO ACCOUNT_TYPE (TYPE, ORGANIZATION) VALUES (?, ?)", new Object[]{type, organization});
    }

    public void logout() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM CURENT_USER");
        db.execSQL("DELETE FROM ACCOUNT_TYPE");
    }
}
