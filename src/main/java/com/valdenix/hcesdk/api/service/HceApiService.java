/*
 * The SDK's single shared entry point, tying its parts together. init loads the config, opens the
 * card database, sets the wrapping keys, the MPP requester key and the device service, and must
 * run before anything else. For provisioning, getSDKProperties hands the MPP a wrapped
 * provisioning DEK; cardProvision then decrypts the issuer's card under that DEK, stores it as
 * ACTIVE, and stores its keys re-wrapped under the KEK. processApdu keeps the selected AID between
 * reader commands and spends one key of the default card per GET PROCESSING OPTIONS, recording a
 * transaction each time.
 */
package com.valdenix.hcesdk.api.service;

import android.content.Context;
import android.util.Base64;

import b.CardDatabase;

import c.KeyWrapper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valdenix.hcesdk.api.CDCVMResult;
import com.valdenix.hcesdk.api.ChekcLUKResult;
import com.valdenix.hcesdk.api.Token;
import com.valdenix.hcesdk.api.TokenState;
import com.valdenix.hcesdk.callback.CardStatusNotifier;
import com.valdenix.hcesdk.callback.MppCallback;
import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.exception.ApduProcessingException;
import com.valdenix.hcesdk.exception.DBNotInitialisedException;
import com.valdenix.hcesdk.exception.NoActiveCardException;
import com.valdenix.hcesdk.exception.NoCardException;
import com.valdenix.hcesdk.exception.NoMoreTokenException;
import com.valdenix.hcesdk.mpp.DeviceService;
import com.valdenix.hcesdk.mpp.MppService;
import com.valdenix.hcesdk.mpp.comm.message.MPPReplenishTokensResponse;
import com.valdenix.hcesdk.mpp.comm.message.TokenKeyType;
import com.valdenix.hcesdk.mpp.tasks.ReplenishTokenLUKTask;
import com.valdenix.hcesdk.orm.database.CardData;
import com.valdenix.hcesdk.orm.database.TokenData;
import com.valdenix.hcesdk.orm.database.TransactionData;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import d.Codec;
import d.EmvTag;

/**
 * The SDK's entry point: card provisioning and lifecycle, limited-use keys, and the contactless
 * payment a reader runs through processApdu.
 */
public class HceApiService {
    /** Label of the DEK that the issuer encrypts a provisioned card under. */
    public static final String DEK_PROVISION = "_dek_provision";
    /**
     * Compared, after Codec.encode, against the data field of a SELECT command.
     */
    private static final String PPSE = "2PAY.SYS.DDF01";
    /** The terminal data a GET PROCESSING OPTIONS carries, and the length of each. */
    private static final EmvTag[] PDOL = {EmvTag.TERMINAL_TRANSACTION_QUALIFIERS, EmvTag.AMOUNT_AUTHORISED,
            EmvTag.AMOUNT_OTHER, EmvTag.TERMINAL_COUNTRY_CODE, EmvTag.TRANSACTION_CURRENCY_CODE,
            EmvTag.TRANSACTION_DATE, EmvTag.TRANSACTION_TYPE, EmvTag.UNPREDICTABLE_NUMBER};
    /**
     * Byte lengths paired by index with PDOL. They add up to 28 bytes, so a GET PROCESSING OPTIONS
     * must carry 56 hex characters of terminal values.
     */
    private static final int[] PDOL_LENGTHS = {4, 6, 6, 2, 2, 3, 1, 4};
    /**
     * Returned in every GET PROCESSING OPTIONS answer and also appended to the cryptogram input,
     * so the two always agree.
     */
    private static final String AIP = "0040";
    /**
     * Returned as the cryptogram information data and stored with each TransactionData.
     */
    private static final String ARQC = "80";
    private static final HceApiService instance = new HceApiService();

    public final ConfigService configService = ConfigService.getInstance();
    public final CardService cardService = new CardService();
    private MppCallback mppCallback;
    private CardStatusNotifier cardStatusNotifier;
    /** The AID a reader selected in the current session, null before. */
    private String selectedAid;

    public static HceApiService getInstance() {
        return instance;
    }

    /** kek wraps keys at rest, sessionKey gives the secure-messaging DEK, requesterKey signs logins. */
    public void init(Context context, String kek, String sessionKey, String requesterKey) {
        // Every other method depends on this state: wrapping needs the KEK set here, and key
        // lookups and DEKs need the database opened here.
        configService.load(context);
        CardDatabase.init(context);
        KeyWrapper.init(kek, sessionKey);
        MppService.getMppService().setRequesterKey(requesterKey);
        DeviceService.getDeviceService().init(context);
    }

    /** Without an MPP callback the SDK talks to the MPP itself. */
    public boolean isDirectConnectionToMAP() { return mppCallback == null; }
    public MppCallback getMppCallback() { return mppCallback; }
    public void setMppCallback(MppCallback mppCallback) { this.mppCallback = mppCallback; }
    public CardStatusNotifier getCardStatusNotifier() { return cardStatusNotifier; }
    public void setCardStatusNotifier(CardStatusNotifier notifier) { this.cardStatusNotifier = notifier; }

    /** What the issuer needs to encrypt a card for this device, as Base64 of a JSON object. */
    public void getSDKProperties(StatusCallback<String, String> callback) {
        JsonObject properties = new JsonObject();
        try {
            MppService mpp = MppService.getMppService();
            properties.addProperty("deviceID", DeviceService.getDeviceService().getDeviceId());
            properties.addProperty("requestorID", mpp.getRequesterID());
            properties.addProperty("mppPubKeyId", mpp.getMppPubKeyId().toString());
            // Wrapping with the MPP's public key returns the provisioning DEK encrypted for the
            // MPP. On first use that DEK is created at random and kept in the SessionStore.
            properties.addProperty("encryptedDEK", KeyWrapper.wrap(DEK_PROVISION, mpp.getMppPublicKey()));
        } catch (RuntimeException e) {
            // Any runtime failure above is reported through failure instead. String.valueOf turns
            // a null message into the text "null".
            callback.failure(String.valueOf(e.getMessage()));
            return;
        }
        // Base64.DEFAULT adds line breaks and a trailing newline, which a receiver must tolerate.
        callback.success(Base64.encodeToString(properties.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
    }

    /** Stores the card the issuer encrypted under the provisioning DEK, with its keys. */
    public void cardProvision(String encryptedToken, StatusCallback<String, String> callback) {
        CardData card;
        try {
            // wrap decrypts the issuer's blob under the first half of the provisioning DEK and
            // re-encrypts it under the KEK; unwrap then decrypts it again. The net result is the
            // card's JSON text, which is parsed twice: once as CardData and once for its key list.
            String json = KeyWrapper.unwrap(KeyWrapper.wrap(DEK_PROVISION, "DEK", encryptedToken));
            card = new Gson().fromJson(json, CardData.class);
            // The state is forced to ACTIVE whatever the JSON says.
            card.setTokenState(TokenState.ACTIVE);
            CardDatabase.getInstance().save(card);
            saveKeys(card.getTokenID(), DEK_PROVISION, new Gson().fromJson(json, MPPReplenishTokensResponse.class).getTokenKey());
        } catch (Exception e) {
            // Catching Exception also routes errors such as a missing field, for example a
            // NullPointerException, to failure.
            callback.failure("Card provisioning failed: " + e.getMessage());
            return;
        }
        callback.success(card.getTokenID());
    }

    /** Keys the issuer sent for a LUK secret, stored as ReplenishTokenLUKTask stores the MPP's. */
    public void replenishTokenLUK(String tokenID, List<TokenKeyType> keys, StatusCallback<Integer, String> callback) {
        try {
            // The label includes the token ID, so each token has its own replenish DEK. It is the
            // same label tokenValidForProcessing wraps for the MPP. Success reports how many keys
            // arrived, not how many are now stored.
            saveKeys(tokenID, ReplenishTokenLUKTask.DEK_REPLENISH + tokenID, keys);
        } catch (Exception e) {
            callback.failure("Replenish token luk failed: " + e.getMessage());
            return;
        }
        callback.success(keys.size());
    }

    private static void saveKeys(String tokenID, String dekLabel, List<TokenKeyType> keys)
            throws SQLException, DBNotInitialisedException {
        for (TokenKeyType keyType : keys) {
            TokenData tokenData = new TokenData();
            tokenData.setTokenID(tokenID);
            tokenData.setDerivationData(keyType.getDerivationData());
            tokenData.setTtl(keyType.getTtl());
            tokenData.setAtc(keyType.getAtc());
            // Both key halves are decrypted under the second half of the label's DEK and
            // re-encrypted under the KEK before being stored, one row per key.
            tokenData.setLuk(KeyWrapper.wrap(dekLabel, "DEK2", keyType.getLimitedUseKey()));
            tokenData.setLuk2(KeyWrapper.wrap(dekLabel, "DEK2", keyType.getLimitedUseKey2()));
            CardDatabase.getInstance().save(tokenData);
        }
    }

    /** Needs keys while the token lacks any; the LUK secret is its replenish DEK for the MPP. */
    public ChekcLUKResult tokenValidForProcessing(Token token) {
        String tokenID = token.getTokenID();
        // getKeyCount is the number of missing keys. With a maximum of 5, 5 stored gives 0, so no
        // replenish and no secret; 2 stored gives 3, so replenish is needed and the secret is the
        // token's replenish DEK wrapped for the MPP.
        if (CardDatabase.query(db -> db.getKeyCount(tokenID)) == 0) {
            return new ChekcLUKResult(false, null);
        }
        return new ChekcLUKResult(true, KeyWrapper.wrap(ReplenishTokenLUKTask.DEK_REPLENISH + tokenID,
                MppService.getMppService().getMppPublicKey()));
    }

    public List<Token> getAllActiveTokens() throws NoMoreTokenException, NoActiveCardException, NoCardException {
        // Checks run in this order: no card at all, then no ACTIVE card, then no ACTIVE card with
        // a stored key.
        if (CardDatabase.query(CardDatabase::getAllCards).isEmpty()) {
            throw new NoCardException("No card");
        }
        List<Token> tokens = cardService.getAllActiveTokens();
        if (tokens.isEmpty()) {
            throw new NoActiveCardException("No active card");
        }
        for (Token token : tokens) {
            if (CardDatabase.query(db -> db.getStoredKeyCount(token.getTokenID())) > 0) {
                // Returns every ACTIVE token as soon as any one of them has a key, including
                // tokens with none.
                return tokens;
            }
        }
        throw new NoMoreTokenException("No active card has a key left");
    }

    public List<CardData> getAllActiveCards() {
        return cardService.getAllActiveCards();
    }

    public void setDefaultoken(Token token) {
        for (CardData card : CardDatabase.query(CardDatabase::getAllCards)) {
            // Exactly the matching card gets the flag and every other card loses it. An unknown ID
            // clears the flag on all cards.
            card.setDefaultCard(card.getTokenID().equals(token.getTokenID()));
            CardDatabase.query(db -> { db.save(card); return null; });
        }
    }

    public Token getDefaultToken() throws NoCardException {
        CardData card = defaultCard();
        if (card == null) {
            throw new NoCardException("No default card");
        }
        return new Token(card.getTokenID(), card.getTokenState());
    }

    private static CardData defaultCard() {
        // Returns the first flagged card in getAllCards order, or null when none is flagged.
        for (CardData card : CardDatabase.query(CardDatabase::getAllCards)) {
            if (card.isDefaultCard()) {
                return card;
            }
        }
        return null;
    }

    public void lifecycleManagement(String tokenID, TokenState state) {
        // An unknown tokenID is silently ignored.
        CardData card = CardDatabase.query(db -> db.getCardData(tokenID));
        if (card != null) {
            card.setTokenState(state);
            CardDatabase.query(db -> { db.save(card); return null; });
        }
    }

    /** Ends the reader's session. */
    public void deactivate(int reason) {
        // Once the AID is cleared, a GET PROCESSING OPTIONS is refused until the card's AID is
        // selected again.
        selectedAid = null;
    }

    /**
     * Answers a reader: SELECT of the PPSE, SELECT of the card's AID, then GET PROCESSING OPTIONS,
     * which spends the default token's next limited-use key on the application cryptogram.
     */
    public byte[] processApdu(byte[] apdu, CDCVMResult cdcvmResult) throws DBNotInitialisedException,
            ApduProcessingException, SQLException, NoActiveCardException, NoMoreTokenException {
        // Checked first, so a missing init fails before anything else. The card check follows, so
        // without an ACTIVE default card every command fails, even a PPSE SELECT.
        CardDatabase db = CardDatabase.getInstance();
        CardData card = defaultCard();
        if (card == null || card.getTokenState() != TokenState.ACTIVE) {
            throw new NoActiveCardException("No active card");
        }
        String command = Codec.encode(apdu);
        // Reads Lc from the fifth byte as unsigned. A 4-byte APDU gets length 0 and still fails
        // the check below, since 4 < 5. A GET PROCESSING OPTIONS with Lc 0x1E (30) needs at least
        // 35 bytes; a trailing Le byte is allowed because only a minimum is checked.
        int length = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        if (apdu.length < 5 + length) {
            throw new ApduProcessingException("Truncated APDU " + command);
        }
        // Skips the 5 header bytes (10 hex characters) and takes Lc bytes of data, ignoring any
        // Le.
        String data = command.substring(10, 10 + 2 * length);
        if (command.startsWith("00A40400") && data.equals(Codec.encode(PPSE))) {
            selectedAid = null;
            // The answer lists the card's AID with priority 01 as its single directory entry.
            String entry = tlv(EmvTag.APPLICATION_IDENTIFIER, card.getAid()) + tlv(EmvTag.APPLICATION_PRIORITY_INDICATOR, "01");
            return answer(tlv(EmvTag.FILE_CONTROL_INFORMATION_TEMPLATE, tlv(EmvTag.DEDICATED_FILE_NAME, data)
                    + tlv(EmvTag.FCI_PROPRIETRARY_TEMPLATE, tlv(EmvTag.FCI_ISSUER_DISCRETIONARY_DATA,
                    tlv(EmvTag.DIRECTORY_ENTRY, entry)))));
        }
        // The AID is compared in the hex form of the command data. The answer's PDOL is each tag
        // code followed by its length in two hex digits.
        if (command.startsWith("00A40400") && data.equals(card.getAid())) {
            selectedAid = data;
            StringBuilder pdol = new StringBuilder();
            for (int i = 0; i < PDOL.length; i++) {
                pdol.append(PDOL[i].code).append(String.format("%02X", PDOL_LENGTHS[i]));
            }
            return answer(tlv(EmvTag.FILE_CONTROL_INFORMATION_TEMPLATE, tlv(EmvTag.DEDICATED_FILE_NAME, data)
                    + tlv(EmvTag.FCI_PROPRIETRARY_TEMPLATE, tlv(EmvTag.PDOL, pdol.toString()))));
        }
        if (command.startsWith("80A80000") && selectedAid != null) {
            return processingOptions(db, card, data, cdcvmResult);
        }
        throw new ApduProcessingException("Unsupported command " + command);
    }

    private byte[] processingOptions(CardDatabase db, CardData card, String data, CDCVMResult cdcvmResult)
            throws ApduProcessingException, NoMoreTokenException, SQLException {
        // Comes to 56 for the lengths above.
        int expected = 0;
        for (int l : PDOL_LENGTHS) {
            expected += 2 * l;
        }
        // Requires the data to be exactly 60 hex characters, assuming the template code plus its
        // length byte take 4 of them.
        if (!data.startsWith(EmvTag.COMMAND_TEMPLATE.code) || data.length() != 4 + expected) {
            throw new ApduProcessingException("PDOL data does not match the PDOL");
        }
        String[] terminal = new String[PDOL.length];
        // Slices the data from offsets 4, 12, 24, 36, 40, 44, 50 and 52, in PDOL order. So
        // terminal[1] is the amount, [4] the currency, [5] the date, [6] the type and [7] the
        // unpredictable number.
        for (int i = 0, at = 4; i < PDOL.length; at += 2 * PDOL_LENGTHS[i++]) {
            terminal[i] = data.substring(at, at + 2 * PDOL_LENGTHS[i]);
        }
        TokenData key = db.getNextKey(card.getTokenID());
        if (key == null) {
            throw new NoMoreTokenException("No limited-use key left for " + card.getTokenID());
        }
        // data.substring(12) below drops the 4 header characters and the 8-character qualifiers,
        // so the cryptogram input starts at the amount.
        String atc = key.getAtc();
        // The cryptogram covers amount, other amount, country, currency, date, type and
        // unpredictable number as the terminal sent them, then the AIP and the ATC.
        String cryptogram = cryptogram(Codec.decode(KeyWrapper.unwrap(key.getLuk())),
                data.substring(12) + AIP + atc);
        // Each key signs exactly one cryptogram and is then deleted, so the next payment uses the
        // next-lowest ATC. Clearing the AID forces a fresh SELECT before that payment.
        db.delete(key);
        selectedAid = null;
        db.save(new TransactionData(card.getTokenID(), terminal[1], atc, cryptogram, ARQC, terminal[4], terminal[5],
                terminal[7], card.getPanSeq(), terminal[6]));
        // cdcvmResult must not be null. It is dereferenced here, after the key has already been
        // deleted and the transaction saved.
        String ctq = cdcvmResult.isCdcvmPerformed() ? "0080" : "0000";
        return answer(tlv(EmvTag.RESPONSE_MESSAGE_TEMPLATE_FORMAT_2, tlv(EmvTag.APPLICATION_INTERCHANGE_PROFILE, AIP)
                + tlv(EmvTag.TRACK2_EQUIVALENT_DATA, card.getTrack2())
                + tlv(EmvTag.PRIMARY_ACCOUN_NUMBER_SEQUENCE, card.getPanSeq())
                + tlv(EmvTag.CRYPTOGRAM_INFORMATION_DATA, ARQC)
                + tlv(EmvTag.APPLICATION_CRYPTOGRAM, cryptogram)
                + tlv(EmvTag.APPLICATION_TRANSACTION_COUNTER, atc)
                + tlv(EmvTag.CARD_TRANSACTION_QUALIFIERS, ctq)));
    }

    /** HMAC-SHA256 of the data under the limited-use key, first 8 bytes, in hex. */
    private static String cryptogram(byte[] luk, String hexData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(luk, "HmacSHA256"));
            // The 32-byte MAC gives 64 hex characters, and the first 16 of them, 8 bytes, form the
            // cryptogram. The key itself is the unwrapped LUK, decoded from hex.
            return Codec.encode(mac.doFinal(Codec.decode(hexData))).substring(0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tlv(EmvTag tag, String hexValue) {
        int length = hexValue.length() / 2;
        // The length counts bytes, that is hex characters divided by 2. For example, "0040"
        // becomes the tag + "02" + "0040", and a 200-byte value gets "81C8" before its data.
        return tag.code + (length > 127 ? "81" : "") + String.format("%02X", length) + hexValue;
    }

    private static byte[] answer(String hexData) {
        // Appends the success status word 9000 to every answer; failures are thrown rather than
        // answered.
        return Codec.decode(hexData + "9000");
    }
}
