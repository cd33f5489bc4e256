package eu.valtavik.mdo.data;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A company-defined package status: its id, sort order, the flags that pick its icon and its
 * name in each language ("fi", "en").
 */
public class CustomStatus {

    private int id_m;
    private int flags_m;
    private int order_m;
    private String status_m;
    private Map<String, String> localeStrings_m = new HashMap<String, String>();

    public CustomStatus() { }

    public int getId() {
        return id_m;
    }

    public void setId(int id) {
        this.id_m = id;
    }

    public int getFlags() {
        return flags_m;
    }

    public void setFlags(int flags) {
        this.flags_m = flags;
    }

    public int getOrder() {
        return order_m;
    }

    public void setOrder(int order) {
        this.order_m = order;
    }

    public String getStatus() {
        return status_m;
    }

    public void setStatus(String status) {
        this.status_m = status;
    }

    /**
     * text may be null, for a language the server sent no name for.
     */
    public void addLocaleString(String locale, String text) {
        localeStrings_m.put(locale, text);
    }

    /**
     * The name stored for the language code, or null.
     */
    public String getStringForLocale(String locale) {
        return localeStrings_m.get(locale);
    }

    /**
     * The name in the locale's language. Without one, the English name, then the Finnish one;
     * null or "" only when the status has no name at all.
     */
    public String getStringForLocale(Locale locale) {
        String text = getStringForLocale(locale.getLanguage());
        if (TextUtils.isEmpty(text))
            text = getStringForLocale("en");
        if (TextUtils.isEmpty(text))
            text = getStringForLocale("fi");
        return text;
    }
}
