/*
 * Besides the profile fields, the class holds the checks a sign-up or profile form runs before
 * anything is sent: static email and password rules usable without an instance, and instance
 * checks that apply them to its own fields. Filled in means not null and not only whitespace.
 */
package it.norbero.callforwarding_sdk.models;

import android.util.Patterns;

import it.norbero.callforwarding_sdk.UCFCustoms;

import java.util.Arrays;
import java.util.Locale;

/**
 * The cloud user profile. Gson reads it from getuserprofile and writes it for register and
 * updateuserprofile, so the field names are the JSON keys; null fields are left out of the JSON.
 */
public class UCFCloudUser {
    private String id;
    private String name;
    private String surname;
    private String email;
    private String username;
    private String password;
    private String country;
    private String language;
    private String origin;
    private String profCategory;

    /**
     * True when the text has the form of an email address (android.util.Patterns.EMAIL_ADDRESS).
     */
    public static boolean isEmailValid(String email) {
        // Only the form is checked, not whether the address exists; the text must not be null,
        // since Pattern.matcher rejects null with a NullPointerException.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password needs at least one lowercase letter, one uppercase letter and one digit, and
     * must not contain the username. With username "bob", "Abc123" passes and "bob1A" fails.
     */
    public static boolean isPasswordValid(String password, String username) {
        // Three lookaheads each demand one character class anywhere in the text, and .+ requires
        // at least one character on a single line.
        return password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).+$") && !password.contains(username);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setProfCategory(String profCategory) {
        this.profCategory = profCategory;
    }

    /**
     * Name and surname separated by a space, for example "Mario Rossi". A missing part is left
     * out.
     */
    public String getFullName() {
        // With both parts null the result is "" after trim.
        String fullName = (name != null ? name : "") + " " + (surname != null ? surname : "");
        return fullName.trim();
    }

    /**
     * Both name and surname must be filled in.
     */
    public boolean isNameDefined() {
        // Whitespace-only parts count as missing, unlike getFullName, which still joins them.
        return isFilled(name) && isFilled(surname);
    }

    /**
     * The country must be a two-letter ISO 3166 code in upper case, such as "IT".
     */
    public boolean isCountryValid() {
        // contains is case-sensitive, so "it" fails where "IT" passes; null fails before the list
        // is built.
        return country != null && Arrays.asList(Locale.getISOCountries()).contains(country);
    }

    /**
     * Every value a new account is sent with must be filled in: name, surname, email, username,
     * password, country, language, origin and professional category.
     */
    public boolean areMandatoryFieldFilled() {
        // id is not among the checked values.
        return isFilled(name) && isFilled(surname) && isFilled(email) && isFilled(username)
                && isFilled(password) && isFilled(country) && isFilled(language)
                && isFilled(origin) && isFilled(profCategory);
    }

    /**
     * Shorter than the configured minimum password length (wizard.password_length).
     */
    public boolean isPasswordShort() {
        // password must not be null. With a minimum of 8, "Abc123" (length 6) is short.
        return password.length() < UCFCustoms.getInstance().getPasswordMinLength();
    }

    public boolean passwordMatchesRules() {
        // Checks against this user's own username, so username must be set first.
        return isPasswordValid(password, username);
    }

    public boolean isEmailValid() {
        return isEmailValid(email);
    }

    private static boolean isFilled(String value) {
        // trim makes "  " count as empty, so a space-only name fails isNameDefined.
        return value != null && !value.trim().isEmpty();
    }
}
