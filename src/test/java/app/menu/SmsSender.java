package app.menu;

/**
 * Test double of the billing stand-in in stubs/: it answers unpaid like the stand-in unless a
 * test sets paid. Being among the tests, it comes before the stand-in on the test class path.
 */
final class SmsSender {
    static boolean paid;
    String status;
    boolean failed;

    SmsSender(String phone, String content) {
        status = paid ? content : "unpaid " + content;
        failed = !paid;
    }
}
