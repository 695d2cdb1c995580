/*
 * Holds the email, password and keep flag the user enters for the community login, and carries
 * them between screens as a Parcelable whose write order and read order must match. The setters
 * turn null into an empty string, so hasCredentials and isValid never get null from them. The
 * email is trimmed but the password is kept exactly as typed, so a password of only spaces counts
 * as entered.
 */
package de.mirorix.images;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.mirorix.actions.EmailValidator;

/**
 * The credentials the user enters for the community login, and whether the password is kept.
 */
public class LoginData implements Parcelable {

    private String email = "";

    private String password = "";

    /**
     * Starts true, so a fresh login keeps the password unless the user turns it off.
     */
    private boolean keepData = true;

    public LoginData() {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them: email, password, then the keep flag
     * as one byte, where any nonzero value means true.
     */
    protected LoginData(Parcel in) {
        email = in.readString();
        password = in.readString();
        keepData = in.readByte() != 0;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email != null ? email.trim() : "";
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password != null ? password : "";
    }

    public boolean isKeepData() {
        return keepData;
    }

    public void setKeepData(boolean keepData) {
        this.keepData = keepData;
    }

    /**
     * Both email and password are entered.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
    }

    /**
     * Both are entered and the email address is well-formed.
     */
    public boolean isValid() {
        return hasCredentials() && EmailValidator.isValid(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(email);
        out.writeString(password);
        out.writeByte((byte) (keepData ? 1 : 0));
    }

    public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
        @Override
        public LoginData createFromParcel(Parcel in) {
            return new LoginData(in);
        }

        @Override
        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };
}
