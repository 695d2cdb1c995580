package de.mirorix.community;

/**
 * Implemented by the comment activity: the form hands over the comment to send, and
 * CommentFragment reports the result.
 */
public interface CommentListener {

    void onSubmitComment(CommentData comment);

    void onCommentSent();

    /**
     * Both message methods take a string resource id.
     */
    void onMessage(int resId);

    void showMessage(int resId);
}
