// Stand-in for the payment provider's web pages, which can't be had here: the card entry page a
// payment-method session opens (its form records the card, then redirects to the return URL the app
// watches: external_action_return_notifications) and the confirmation page
// (url_to_psp) whose form redirects to purchase_action_redirect/success or .../fail?error_message=
// (the charge is declined unless a test sets payments to paid: BackendStandIn.setPaid),
// and the passenger survey page (setting survey_link).
package stubs.backend;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

final class WebPages {
    static final String PAYMENT_RETURN = "payment_return/external_action_return_notifications";

    private final Backend backend;

    WebPages(Backend backend) {
        this.backend = backend;
    }

    static boolean handles(String path) {
        return path.startsWith("payment_page/") || path.startsWith("payment_return/") || path.startsWith("psp/")
                || path.startsWith("purchase_action_redirect/") || path.equals("survey");
    }

    /** Runs under BackendStandIn's lock on the backend. */
    BackendStandIn.Reply handle(String method, String path, Map<String, String> form, String baseUrl) {
        String id = path.substring(path.indexOf('/') + 1);
        boolean post = "POST".equals(method);
        if (path.startsWith("payment_page/")) {
            if (post) {
                String error = backend.submitCard(id, form.get("card_number"));
                return error == null ? BackendStandIn.Reply.redirect(baseUrl + PAYMENT_RETURN) : cardPage(id, error);
            }
            return cardPage(id, null);
        }
        if (path.startsWith("psp/")) {
            if (post) {
                String error = backend.confirmPsp(id);
                return BackendStandIn.Reply.redirect(baseUrl + (error == null ? "purchase_action_redirect/success"
                        : "purchase_action_redirect/fail?error_message=" + encode(error)));
            }
            return pspPage(id, baseUrl);
        }
        if (path.equals("survey")) {
            return post ? page(200, "Survey", "<p>Thank you for your answers.</p>") : page(200, "Survey",
                    "<form method=\"post\" action=\"/survey\"><label>How happy are you with the app (1-5)? <input name=\"rating\"></label>"
                    + "<label>What should we improve? <textarea name=\"comment\"></textarea></label><button type=\"submit\">Send</button></form>");
        }
        if (path.startsWith("payment_return/")) {
            return page(200, "Payment method saved", "<p>Your card was saved. You can go back to the app.</p>");
        }
        return page(200, "Payment", "<p>" + (path.contains("success") ? "Payment confirmed." : "Payment not confirmed.") + "</p>");
    }

    private BackendStandIn.Reply cardPage(String id, String error) {
        if (!backend.paymentSessions.containsKey(id)) return page(404, "Payment", "<p>This payment page has expired.</p>");
        return page(200, "Add a card", (error == null ? "" : "<p class=\"error\">" + escape(error) + "</p>")
                + "<form method=\"post\" action=\"/payment_page/" + id + "\">"
                + "<label>Card holder <input name=\"holder\" autocomplete=\"cc-name\"></label>"
                + "<label>Card number <input name=\"card_number\" inputmode=\"numeric\" autocomplete=\"cc-number\"></label>"
                + "<button type=\"submit\">Save card</button></form>");
    }

    private BackendStandIn.Reply pspPage(String id, String baseUrl) {
        Backend.Psp psp = backend.pspSessions.get(id);
        if (psp == null) return page(404, "Payment", "<p>This payment has expired.</p>");
        Model.PaymentMethod pm = Backend.defaultPaymentMethod(backend.passengers.get(psp.passengerId));
        String text = String.format(Locale.ENGLISH, "Confirm the payment of %.2f %s with the card %s.",
                psp.total / 100.0, backend.catalog.settings.currency, pm == null ? "-" : pm.publicIdentifier);
        return page(200, "Confirm payment", "<p>" + escape(text) + "</p>"
                + "<form method=\"post\" action=\"/psp/" + id + "\">"
                + "<button type=\"submit\">Pay</button></form>"
                + "<p><a href=\"" + baseUrl + "purchase_action_redirect/fail?error_message=" + encode("Payment cancelled")
                + "\">Cancel</a></p>");
    }

    private static BackendStandIn.Reply page(int status, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><h1>" + escape(title) + "</h1>"
                + body + "</body></html>";
        return new BackendStandIn.Reply(status, "text/html; charset=utf-8", html, null);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
