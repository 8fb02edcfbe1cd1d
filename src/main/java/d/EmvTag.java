/*
 * Maps BER-TLV tag codes, written as uppercase hex strings, to enum constants that each carry a
 * readable description. Each constant stores its code and description when it is constructed. A
 * static block then copies every constant into the public BY_CODE map, keyed by code, and fromCode
 * resolves a code string through that map. toString yields the code rather than the constant name,
 * so a printed or concatenated constant shows its tag.
 */
package d;

import java.util.HashMap;

public enum EmvTag {
    /*
     * BERTLV Tags
     */
    ISSUER_IDENTIFICATION_NUMBER("42", "Issuer Identification Number"),
    /**
     * Codes have no spaces or prefix. A one-byte tag such as 4F takes two hex digits and a
     * two-byte tag such as 5F20 takes four, and fromCode must be given exactly this form.
     */
    APPLICATION_IDENTIFIER("4F", "Application Identifier"),
    APPLICATION_LABEL("50", "Application Label"),
    TRACK2_EQUIVALENT_DATA("57", "Track 2 Equivalent Date"),
    PRIMARY_ACCOUNT_NUMBER("5A", "Primary Account Number"),
    CARDHOLDER_NAME("5F20", "Cardholder Name"),
    APPLICATION_EXPIRATION_DATE("5F24", "Application Expiration Date"),
    APPLICATION_EFFECTIVE_DATE("5F25", "Application Effective Date"),
    ISSUER_COUNTRY_CODE("5F28", "Issuer Country Code ISO 3166"),
    TRANSACTION_CURRENCY_CODE("5F2A", "Transaction Currency Code"),
    LANGUAGE_PREFERENCE("5F2D", "Language Preference"),
    PRIMARY_ACCOUN_NUMBER_SEQUENCE("5F34", "PAN Sequence Number"),
    ISSUER_COUNTRY_CODE_TXT("5F56", "Issuer Country Code"),
    DIRECTORY_ENTRY("61", "Directory Entry"),
    FILE_CONTROL_INFORMATION_TEMPLATE("6F", "File Control Information Template"),
    EMV_PROPRIETARY_TEMPLATE("70", "EMV Proprietary Template"),
    RESPONSE_MESSAGE_TEMPLATE_FORMAT_2("77", "Response Message Template 1"),
    RESPONSE_MESSAGE_TEMPLATE_FORMAT_1("80", "Response Message Template 2"),
    APPLICATION_INTERCHANGE_PROFILE("82", "Application Interchange Profile"),
    COMMAND_TEMPLATE("83", "Command Template"),
    DEDICATED_FILE_NAME("84", "Dedicated Filename"),
    APPLICATION_PRIORITY_INDICATOR("87", "Application Priority Indicator"),
    CDOL1("8C", "Card Data Object List 1"),
    CDOL2("8D", "Card Data Object List 2"),
    CARDHOLDER_VERIFICATION_LIST("8E", "Cardholder Verification List"),
    CERTIFICATE_AUTHORITY_PUBLIC_KEY_INDEX("8F", "Certificate Authority Public Key Index"),
    ISSUER_PUBLIC_KEY_CERTIFICATE("90", "Issuer Public Key Certificate"),
    ISSUER_PUBLIC_KEY_REMAINDER("92", "Issuer Public Key Remainder"),
    SIGNED_STATIC_APPLICATION_DATA("93", "Signed Static Application Data"),
    APPLICATION_FILE_LOCATOR("94", "Application File Locator"),
    TERMINAL_VERIFICATION_RESULTS("95", "Terminal Verification Results"),
    TRANSACTION_DATE("9A", "Transaction Date"),
    TRANSACTION_TYPE("9C", "Transaction Type"),
    AMOUNT_AUTHORISED("9F02", "Amount Authorised"),
    AMOUNT_OTHER("9F03", "Amount Other"),
    APPLICATION_USAGE_CONTROL("9F07", "Application Usage Control"),
    APPLICATION_VERSION("9F08", "Application Version"),
    ISSUER_APPLICATION_DATA("9F10", "Issuer Application Data"),
    ISSUER_CODE_TABLE("9F11", "Issuer Code Table"),
    APPLICATION_PREFERRED_NAME("9F12", "Application Preferred Name"),
    LAST_ONLINE_ATC("9F13", "Last Online ATC"),
    TERMINAL_COUNTRY_CODE("9F1A", "Terminal Country Code"),
    TERMINAL_RISK_MANAGEMENT_DATA("9F1D", "Terminal Risk Management Data"),
    IAC_DEFAULT("9F0D", "IAC Default"),
    IAC_DENIAL("9F0E", "IAC Denial"),
    IAC_ONLINE("9F0F", "IAC Online"),
    TOKEN_REQUESTER_ID("9F19", "Token Requester ID"),
    TRANSACTION_TIME("9F21","Transaction Time"),
    APPLICATION_CRYPTOGRAM("9F26", "Application Cryptogram"),
    CRYPTOGRAM_INFORMATION_DATA("9F27", "Cryptogram Information Data"),
    ISSUER_PUBLIC_KEY_EXPONENT("9F32", "Issuer Public Key Exponent"),
    TERMINAL_TYPE("9F35", "Terminal Type"),
    APPLICATION_TRANSACTION_COUNTER("9F36", "Application Transaction Counter"),
    UNPREDICTABLE_NUMBER("9F37", "Unpredicatable Number"),
    PDOL("9F38", "Processing Data Object List"),
    APPLICATION_CURRENCY("9F42", "Application Currency"),
    APPLICATION_CURRENCY_EXPONENT("9F44", "Application Currency Exponent"),
    ICC_PUBLIC_KEY_CERTIFICATE("9F46", "ICC Public Key Certificate"),
    ICC_PUBLIC_KEY_EXPONENT("9F47", "ICC Public Key Exponent"),
    ICC_PUBLIC_KEY_REMAINDER("9F48", "ICC Public Key Remainder"),
    SDA_TAG_LIST("9F4A", "Static Data Authentiation Tag List"),
    SIGNED_DYNAMIC_APPLICATION_DATA("9F4B","Signed Dynamic Application Data"),
    ICC_DYNAMIC_NUMBER("9F4C",""),
    LOG_ENTRY("9F4D", "Log Entry"),
    MERCHANT_NAME_LOCATION("9F4E", "Merchant Name And Location"),
    APPLICAION_CURRENCY_CODE("9F51", "Application Currency Code (UICS)"),
    APPLICAION_PROGRAM_ID("9F5A","Application Program ID"),
    OFFLINE_PURCHASE_AMOUNT_AVAILABLE("9F5D","Offline Purchase Amount Available"),
    TRACK2_BITMAP_FOR_CVC3("9F65",""),
    PRODUCT_IDENTIFICATION("9F63","Product Identification"),
    TERMINAL_TRANSACTION_QUALIFIERS("9F66","Terminal Transaction Qualifiers"),
    TRACK2_NUMBER_OF_ATC_DIGITS("9F67",""),
    CARD_ADDITIONAL_PROCESSING("9F68","Card Additional Processing UICS"),
    CARD_AUTHENTICATION_DATA("9F69","Card Authentication Data"),
    CARD_CVM_LIMIT("9F6B","Card CVM Limit"),
    CARD_TRANSACTION_QUALIFIERS("9F6C","Card Transaction Qualifiers"),
    FORM_FACTOR_INDICATOR("9F6E","Form Factor Indicator"),
    CUSTOMER_EXCLUSIVE_DATA("9F7C","Customer Exclusive Data"),
    NETS_CARD_PRODUCTION_INFORMATION("9F77","NETS Card Production Information"),
    FCI_PROPRIETRARY_TEMPLATE("A5",""),
    FCI_ISSUER_DISCRETIONARY_DATA("BF0C",""),
    CARD_ISSUER_ACTION_CODE_DEFAULT("CD",""),
    CARD_ISSUER_ACTION_CODE_ONLINE("CE",""),
    CARD_ISSUER_ACTION_CODE_DECLINE("CF",""),
    ICC_PUBLIC_KEY("C1","ICC Public Key"),
    ICC_PRIVATE_KEY("C2",""),
    ICC_SESSION_KEY("C3",""),
    CRYPTOGRAM_VERSION_NO("C4","Cryptogram Version Number"),
    DOMAIN_KEY_INDEX("C5","Domain Key Index"),
    DIGITAL_WALLET_PROVIDER_ID("C6",""),
    DERIVATION_DATA("C7",""),
    ICC_PRIVATE_KEY_MODULUS("C8",""),
    ICC_PRIVATE_KEY_EXPONENT("C9",""),
    MOBILE_CVM_SUPPORT("CC","Mobile CVM Support"),
    /**
     * CD is also the code of CARD_ISSUER_ACTION_CODE_DEFAULT. The static block inserts constants
     * in declaration order and HashMap.put replaces the earlier entry, so fromCode("CD") returns
     * CONTACTLESS_CVM_REQUIRED_LIMIT. Both constants still exist and keep their own descriptions.
     */
    CONTACTLESS_CVM_REQUIRED_LIMIT("CD","Contactless CVM Required Limit"),
    ICC_PRIVATE_KEY_PRIME_P("CA01",""),
    ICC_PRIVATE_KEY_PRIME_Q("CA02",""),
    ICC_PRIVATE_KEY_PRIME_EXPONENT_P("CA03",""),
    ICC_PRIVATE_KEY_PRIME_EXPONENT_Q("CA04",""),
    ICC_PRIVATE_KEY_CRT_COEFFICIENT("CA05","ICC Private Key Coefficient"),
    TERMINAL_TRANSACTION_PROCESSING_INFORMATION("CA06",""),
    DDOL("9F49","Dynamic Data Authentication Data Object ListDDOL"),
    VLP_AVAILABLE_FUNDS("9F79", "VLP Available Funds"),
    CARD_VALUE_ADD_INDICATOR("DF61","Card Value Add indicator");
    /**
     * Filled once during class initialisation, after all constants exist. fromCode reads only this
     * map, so any later put or remove on it changes what lookups return.
     */
    public static HashMap<String, EmvTag> BY_CODE = new HashMap<String, EmvTag>() ;

    static {
        // values() returns constants in declaration order, so when two constants share a code, the
        // one declared last holds the map entry.
        for (EmvTag s : EmvTag.values()) {
            BY_CODE.put(s.code, s);
        }
    }

    /**
     * Set only by the constructor. code is also the BY_CODE key, so assigning a new code to a
     * constant leaves its map entry under the old value.
     */
    public String code, description;

    EmvTag(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Exact, case-sensitive lookup. fromCode("9F02") gives AMOUNT_AUTHORISED, while "9f02", "9F
     * 02", an unknown code or null all give null, because HashMap accepts a null key and finds no
     * entry for it. Callers therefore need a null check before using the result.
     */
    public static EmvTag fromCode(String code) {
        return BY_CODE.get(code);
    }

    /**
     * Returning the code means AMOUNT_AUTHORISED prints as 9F02. Use name() for the constant name,
     * or the description field for the readable label, which is empty for some constants.
     */
    @Override
    public String toString() {
        return this.code;
    }
}
