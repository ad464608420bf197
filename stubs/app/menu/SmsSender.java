package app.menu;

/**
 * Stand-in for the billing SMS service that sends the premium SMS of SmsNoteScreen; that service
 * cannot be had here. It always answers unpaid: the send fails at once, with a status that never
 * equals the content sent (which would mean paid), so no purchase gate opens.
 */
final class SmsSender {
    String status;
    boolean failed;

    SmsSender(String phone, String content) {
        status = "unpaid " + content;
        failed = true;
    }
}
