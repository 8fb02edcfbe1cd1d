/*
 * Wraps one OrmLite SQLite database, hcesdk.db at version 1, in a static instance that init
 * replaces and getInstance hands out. onCreate makes four tables: cards, token keys, transactions
 * and session entries. Callers either take getInstance and handle SQLException and
 * DBNotInitialisedException themselves, or pass a lambda to query, which turns both into
 * IllegalStateException. The token-key queries count stored keys, work out how many are missing
 * against ConfigService's maximum, and pick the lowest-ATC key to spend.
 */
package b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valdenix.hcesdk.api.service.ConfigService;
import com.valdenix.hcesdk.exception.DBNotInitialisedException;
import com.valdenix.hcesdk.orm.database.CardData;
import com.valdenix.hcesdk.orm.database.TokenData;
import com.valdenix.hcesdk.orm.database.TransactionData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's database: cards, their limited-use keys, the payments made and the session store.
 */
public class CardDatabase extends OrmLiteSqliteOpenHelper {
    /**
     * Null until init runs. It is read and written only under the class lock, through init and
     * getInstance.
     */
    private static CardDatabase instance;

    /** A piece of work on the database whose failure the caller cannot handle. */
    public interface Query<T> {
        T run(CardDatabase db) throws SQLException, DBNotInitialisedException;
    }

    private CardDatabase(Context context) {
        super(context, "hcesdk.db", null, 1);
    }

    /**
     * Calling init again closes the old helper before replacing it. The application context keeps
     * the helper from holding on to an Activity.
     */
    public static synchronized void init(Context context) {
        if (instance != null) {
            instance.close();
        }
        instance = new CardDatabase(context.getApplicationContext());
    }

    public static synchronized CardDatabase getInstance() throws DBNotInitialisedException {
        if (instance == null) {
            throw new DBNotInitialisedException("Card database is not initialised");
        }
        return instance;
    }

    /**
     * Both checked failures become IllegalStateException with the original as cause, so a missing
     * init and an SQL error differ only in that cause.
     */
    public static <T> T query(Query<T> query) {
        try {
            return query.run(getInstance());
        } catch (SQLException | DBNotInitialisedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source) {
        try {
            TableUtils.createTable(source, CardData.class);
            TableUtils.createTable(source, TokenData.class);
            TableUtils.createTable(source, TransactionData.class);
            TableUtils.createTable(source, SessionStore.Entry.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
    }

    /**
     * createOrUpdate inserts a new row or overwrites the row with the same id, so saving a card
     * twice leaves one row.
     */
    public void save(CardData card) throws SQLException {
        getDao(CardData.class).createOrUpdate(card);
    }

    public void save(TokenData key) throws SQLException {
        getDao(TokenData.class).createOrUpdate(key);
    }

    public void save(TransactionData transaction) throws SQLException {
        getDao(TransactionData.class).createOrUpdate(transaction);
    }

    public CardData getCardData(String tokenID) throws SQLException {
        Dao<CardData, String> cards = getDao(CardData.class);
        return cards.queryForId(tokenID);
    }

    public List<CardData> getAllCards() throws SQLException {
        return getDao(CardData.class).queryForAll();
    }

    public int getStoredKeyCount(String tokenID) throws SQLException {
        // Counts TokenData rows whose tokenID column matches, giving 0 for an unknown token.
        return (int) getDao(TokenData.class).queryBuilder().where().eq("tokenID", tokenID).countOf();
    }

    /** How many keys the token lacks to hold the most it may: 0 means no reason to replenish. */
    public int getKeyCount(String tokenID) throws SQLException {
        // For example, with a maximum of 10: 3 stored gives 7, 10 stored gives 0, and 12 stored is
        // clamped to 0 instead of -2.
        return Math.max(0, ConfigService.getInstance().getMaxLUK() - getStoredKeyCount(tokenID));
    }

    /** The token's key with the lowest ATC, or null when none is left. */
    public TokenData getNextKey(String tokenID) throws SQLException {
        // Sorts ascending on the atc column and takes the first match; queryForFirst yields null
        // when the token has no rows.
        return getDao(TokenData.class).queryBuilder().orderBy("atc", true).where().eq("tokenID", tokenID).queryForFirst();
    }

    public void delete(TokenData key) throws SQLException {
        getDao(TokenData.class).delete(key);
    }

    /** The payments not uploaded yet, oldest first. */
    public ArrayList<TransactionData> getTransactionHistory() throws SQLException {
        // Selects rows whose uploaded column equals 0 and copies them into a new mutable list,
        // which is empty once everything has been uploaded.
        return new ArrayList<>(getDao(TransactionData.class).queryForEq("uploaded", 0));
    }
}
