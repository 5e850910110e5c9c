package com.alvafen.domain;

/**
 * A country and its dialling code, as listed in assets/countries.json
 * ({"country": "Spain", "code": "+34"}).
 */
public class PhoneCode {

    private String country;
    private String code;
    private transient boolean selected;

    public String getCountry() {
        return country;
    }

    public String getCode() {
        return code;
    }

    /**
     * The dialling code with only its digits, e.g. "+1 684" gives "1684".
     */
    public String getFormattedCode() {
        return code != null ? code.replaceAll("[^0-9]", "") : "";
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
