/*
 * Holds the author, source and date texts of content. The millisecond getters parse the stored
 * date strings on every call through toMillis and return 0 when the date block or that single date
 * is missing.
 */
package de.mirorix.objects;

import de.mirorix.actions.DateUtils2;
import de.mirorix.framework.OAModel;

/**
 * Meta data of content: author, source and the dates of creation, change and validity.
 */
@OAModel
public class Meta {

    private String author;

    private String authorId;

    private Author authorFull;

    private Source source;

    private Dates date;

    public String getAuthor() {
        return author;
    }

    public String getAuthorId() {
        return authorId;
    }

    public Author getAuthorFull() {
        return authorFull;
    }

    public Source getSource() {
        return source;
    }

    public String getSourceName() {
        // Null when no source is set, so callers need not check getSource first.
        return source != null ? source.getName() : null;
    }

    public String getSourceUrl() {
        return source != null ? source.getUrl() : null;
    }

    public Dates getDate() {
        return date;
    }

    public long getCreatedMillis() {
        // For example, with a date block whose created is null, toMillis gets null and this
        // returns 0, the same as with no date block at all.
        return date != null ? toMillis(date.created) : 0;
    }

    public long getValidFromMillis() {
        return date != null ? toMillis(date.validFrom) : 0;
    }

    /**
     * 0 when no end of validity is given.
     */
    public long getValidToMillis() {
        return date != null ? toMillis(date.validTo) : 0;
    }

    /**
     * Shared by the three millisecond getters; only non-null strings reach
     * DateUtils2.parseToMillis.
     */
    private static long toMillis(String date) {
        return date != null ? DateUtils2.parseToMillis(date) : 0;
    }

    @OAModel
    public static class Dates {

        private String created;

        /**
         * Kept as text; it is the only date with a getter, and nothing here converts it to
         * milliseconds.
         */
        private String lastModified;

        private String validFrom;

        private String validTo;

        public String getLastModified() {
            return lastModified;
        }
    }

    @OAModel
    public static class Author {

        private String profileImageId;

        public String getProfileImageId() {
            return profileImageId;
        }
    }
}
