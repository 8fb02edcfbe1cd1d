/*
 * Keeps name–value string pairs in the session table of the card database, one row per name,
 * through one shared instance. get returns null for a name never put, and put overwrites any
 * earlier value. Both go through CardDatabase.getInstance, so they throw DBNotInitialisedException
 * until CardDatabase.init has run.
 */
package b;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valdenix.hcesdk.exception.DBNotInitialisedException;

import java.sql.SQLException;

/**
 * Named values the SDK keeps between calls (session ID, wrapped keys, ...), in the card database.
 */
public class SessionStore {
    private static final SessionStore instance = new SessionStore();

    @DatabaseTable(tableName = "session")
    static class Entry {
        /**
         * The name is the primary key, which is why put's createOrUpdate replaces an existing
         * entry instead of adding a second one.
         */
        @DatabaseField(id = true)
        String name;
        @DatabaseField
        String value;
    }

    public static SessionStore getInstance() {
        return instance;
    }

    public String get(String name) throws DBNotInitialisedException, SQLException {
        Dao<Entry, String> entries = CardDatabase.getInstance().getDao(Entry.class);
        Entry entry = entries.queryForId(name);
        return entry == null ? null : entry.value;
    }

    public void put(String name, String value) throws DBNotInitialisedException, SQLException {
        Entry entry = new Entry();
        entry.name = name;
        entry.value = value;
        CardDatabase.getInstance().getDao(Entry.class).createOrUpdate(entry);
    }
}
