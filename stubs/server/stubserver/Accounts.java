/*
 * Part of the stand-in for the app's API server (see StubServer): the account, purchase, stamp,
 * my page and exam commands. Their state is kept in memory while the server runs: a holder of
 * purchases, stamps and passed exams per install (header X_KISE_UUID). Registering ties the
 * install's holder to an account; logging in from an install moves that install onto the
 * account's holder. No payment service can be reached from here, so receipts are never accepted
 * and no one is a member.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Accounts {
    /** error_stata codes; the account screens pick their message by them. */
    static final int EMAIL_TAKEN = 1000112, WRONG_PASSWORD = 1000113, BAD_EMAIL = 1000114,
            CONFIRMATION_DIFFERS = 1000115, BAD_PASSWORD = 1000116, NO_ACCOUNT = 1000118, RECEIPT_REFUSED = 1000201, NO_EXAM = 1000301;
    /** StampCardView: every fifth stamp is a ticket, a card holds 25 stamps. */
    static final int TICKET = 5, CARD = 25;

    static class Stamp {
        final String filename;
        boolean fresh = true;

        Stamp(String filename) {
            this.filename = filename;
        }
    }

    /** What an install, or the account it is logged in to, owns. */
    static class Holder {
        String email;
        final List<String> owned = new ArrayList<>();
        final List<Stamp> stamps = new ArrayList<>();
        /** Stamps given for tickets; they stay on the card. */
        int spent;
        final Set<String> passed = new HashSet<>();
    }

    private static final Map<String, Holder> installs = new HashMap<>();
    private static final Map<String, Holder> accounts = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static synchronized String handle(String path, Map<String, String> p, Map<String, String> headers) {
        String uuid = headers.getOrDefault("X_KISE_UUID", "");
        // Paged commands carry the page after their path (CmdBase.path).
        int page = 1;
        int cut = path.lastIndexOf('/') + 1;
        if (path.substring(cut).matches("\\d+")) {
            page = Integer.parseInt(path.substring(cut));
            path = path.substring(0, cut);
        }
        try {
            switch (path) {
                case "user/user/regist": return regist(uuid, p.getOrDefault("email", ""), p.getOrDefault("password", ""), p.getOrDefault("passwordcf", ""));
                case "user/user/login": return login(uuid, p.getOrDefault("email", ""), p.getOrDefault("password", ""));
                case "user/user/modify": return modify(uuid, p);
                case "user/user/make_passwd": return makePassword(p.getOrDefault("email", ""));
                case "user/user/get_active": return StubServer.reply(holder(uuid).email != null);
                case "purchase/purchaseAnd/get_list/": return purchases(holder(uuid), p, page);
                case "purchase/purchaseAnd/free_get": return freeGet(holder(uuid), p.get("product_id"));
                case "stamp/stamp/use_point": return ticketExchange(holder(uuid), p.get("product_id"));
                // Receipts would need the payment service to be verified: status 0 is never given.
                case "purchase/purchaseAnd/check_receipt": return StubServer.reply(new JSONObject().put("status", 1).put("product_id", p.getOrDefault("product_id", "")));
                case "purchase/purchaseAnd/restore": return StubServer.reply(new JSONObject().put("status", 1));
                case "monthly/monthly/verify":
                    // A reply without error would let PaymentPlugin finish the subscription purchase.
                    if (p.containsKey("receipt")) return StubServer.error(RECEIPT_REFUSED, "no payment service to verify the receipt");
                    return StubServer.reply(membership());
                case "stamp/stamp/get_count": return stampCount(holder(uuid), "1".equals(p.get("new_flag")));
                case "stamp/stamp/get_list/": return stampList(holder(uuid), page, "0".equals(p.get("no_up_flag")));
                case "monthly/monthly/getMypage": return StubServer.reply(membership().put("plan", new JSONObject())
                        .put("mypage", new JSONObject().put("contents", new JSONArray())));
                case "monthly/monthly/setMypageContents": return StubServer.reply(new JSONObject().put("result", 1).put("message", "members only"));
                case "monthly/monthly/getplan": return StubServer.reply(membership().put("plan", new JSONObject()));
                case "examination/Examination/check": return examCheck(holder(uuid), p.getOrDefault("examid", ""), p.getOrDefault("answer", ""));
                default: return null;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 1 when this install (or its account) has answered the exam with full marks, as CmdExamArrivals' "success". */
    static synchronized int examSuccess(String uuid, String examId) {
        Holder h = installs.get(uuid);
        return h != null && h.passed.contains(examId) ? 1 : 0;
    }

    private static Holder holder(String uuid) {
        return installs.computeIfAbsent(uuid, k -> new Holder());
    }

    private static String success() throws JSONException {
        return new JSONObject().put("stata", "success").toString();
    }

    private static boolean acceptable(String password) {
        // RegisterActivity: 8 to 20 characters, lowercase letters and digits only.
        return password.matches("[a-z0-9]{8,20}");
    }

    // ---- accounts ----

    private static String regist(String uuid, String email, String password, String confirmation) throws JSONException {
        if (!email.contains("@")) return StubServer.error(BAD_EMAIL, "not an email address");
        if (!acceptable(password)) return StubServer.error(BAD_PASSWORD, "password must be 8 to 20 lowercase letters or digits");
        if (!password.equals(confirmation)) return StubServer.error(CONFIRMATION_DIFFERS, "password and confirmation differ");
        if (accounts.containsKey(email)) return StubServer.error(EMAIL_TAKEN, "email already registered");
        Holder h = holder(uuid);
        if (h.email != null) {
            // This install belongs to another account already: the new account starts empty.
            h = new Holder();
            installs.put(uuid, h);
        }
        h.email = email;
        accounts.put(email, h);
        passwords.put(email, password);
        return success();
    }

    private static String login(String uuid, String email, String password) throws JSONException {
        Holder account = accounts.get(email);
        if (account == null) return StubServer.error(NO_ACCOUNT, "no account with this email");
        if (!passwords.get(email).equals(password)) return StubServer.error(WRONG_PASSWORD, "wrong password");
        Holder h = installs.get(uuid);
        if (h != null && h != account && h.email == null) {
            // What the install got before logging in is carried over to the account.
            for (String id : h.owned) if (!account.owned.contains(id)) account.owned.add(id);
            account.stamps.addAll(h.stamps);
            account.spent += h.spent;
            account.passed.addAll(h.passed);
        }
        installs.put(uuid, account);
        return success();
    }

    /** emailnew given: change the address (email and password must match); else passwordnew for this install's account. */
    private static String modify(String uuid, Map<String, String> p) throws JSONException {
        String password = p.getOrDefault("password", "");
        if (p.containsKey("emailnew")) {
            String email = p.getOrDefault("email", ""), next = p.get("emailnew");
            Holder account = accounts.get(email);
            if (account == null) return StubServer.error(NO_ACCOUNT, "no account with this email");
            if (!passwords.get(email).equals(password)) return StubServer.error(WRONG_PASSWORD, "wrong password");
            if (!next.contains("@")) return StubServer.error(BAD_EMAIL, "not an email address");
            if (accounts.containsKey(next)) return StubServer.error(EMAIL_TAKEN, "email already registered");
            accounts.put(next, accounts.remove(email));
            passwords.put(next, passwords.remove(email));
            account.email = next;
            return success();
        }
        String email = holder(uuid).email;
        if (email == null) return StubServer.error(NO_ACCOUNT, "this install is not logged in");
        if (!passwords.get(email).equals(password)) return StubServer.error(WRONG_PASSWORD, "wrong password");
        String next = p.getOrDefault("passwordnew", "");
        if (!acceptable(next)) return StubServer.error(BAD_PASSWORD, "password must be 8 to 20 lowercase letters or digits");
        passwords.put(email, next);
        return success();
    }

    private static String makePassword(String email) throws JSONException {
        if (!accounts.containsKey(email)) return StubServer.error(NO_ACCOUNT, "no account with this email");
        StringBuilder next = new StringBuilder();
        for (int i = 0; i < 8; i++) next.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        passwords.put(email, next.toString());
        // There is no mail service here: the mail goes to the server's output.
        System.out.println("Mail to " + email + ": your new password is " + next);
        return success();
    }

    // ---- purchases ----

    /** The products on sale now (published, not finished) of this product's category. */
    private static boolean onSale(JSONObject product) throws JSONException {
        return StubServer.listed(product.getInt("category_id")).contains(product);
    }

    /** product_id: that product if owned; else category_id (1 also holds wallpapers, 2) by page, the latest first. */
    private static String purchases(Holder h, Map<String, String> p, int page) throws JSONException {
        String id = p.get("product_id");
        int category = StubServer.num(p.get("category_id"), 0);
        List<JSONObject> list = new ArrayList<>();
        for (int i = h.owned.size() - 1; i >= 0; i--) {
            JSONObject product = StubServer.product(h.owned.get(i));
            int c = product.getInt("category_id");
            if (id != null ? id.equals(h.owned.get(i)) : category <= 0 || (category == 1 ? c == 1 || c == 2 : c == category)) list.add(product);
        }
        return StubServer.reply(id != null ? StubServer.records(list) : StubServer.page(list, page));
    }

    private static String freeGet(Holder h, String id) throws JSONException {
        JSONObject product = StubServer.product(id);
        boolean free = product != null && onSale(product) && product.getInt("charged") == 0 && product.getInt("salesformat") == 0;
        if (free && !h.owned.contains(id)) h.owned.add(id);
        return StubServer.reply(new JSONObject().put("success", free));
    }

    private static String ticketExchange(Holder h, String id) throws JSONException {
        JSONObject product = StubServer.product(id);
        boolean done = product != null && onSale(product) && product.getInt("stamp_dl_flg") != 0 && product.getInt("salesformat") == 0
                && !h.owned.contains(id) && h.stamps.size() - h.spent >= TICKET;
        if (done) {
            h.spent += TICKET;
            h.owned.add(id);
        }
        return StubServer.reply(new JSONObject().put("success", done).put("nums", h.stamps.size() - h.spent));
    }

    /** Nobody is a member here (verify never accepts a receipt): result 0 with no course product. */
    private static JSONObject membership() throws JSONException {
        return new JSONObject().put("result", 0).put("product_id", "");
    }

    // ---- stamps and exams ----

    /** nums: all stamps on the card, or with new_flag the unspent ones (5 per ticket); new_nums: those not yet seen. */
    private static String stampCount(Holder h, boolean unspent) throws JSONException {
        int fresh = 0;
        for (Stamp s : h.stamps) if (s.fresh) fresh++;
        return StubServer.reply(new JSONObject().put("nums", unspent ? h.stamps.size() - h.spent : h.stamps.size()).put("new_nums", fresh));
    }

    /** One card of 25 stamps, page 1 the oldest; no_up_flag 0 (the card is shown) marks all as seen. */
    private static String stampList(Holder h, int page, boolean seen) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * CARD; i >= 0 && i < Math.min(page * CARD, h.stamps.size()); i++) {
            rows.put(new JSONObject().put("filename", h.stamps.get(i).filename).put("new", h.stamps.get(i).fresh));
        }
        String reply = StubServer.reply(rows);
        if (seen) for (Stamp s : h.stamps) s.fresh = false;
        return reply;
    }

    /**
     * answer: the choices in order, comma separated, scored against the exam's "answers". Full marks
     * the first time give the exam's "stamp" stamps (default 1), with its work's stamp image.
     */
    private static String examCheck(Holder h, String examId, String answer) throws JSONException {
        JSONObject exam = null;
        for (JSONObject e : StubServer.runningExams()) if (e.getString("examid").equals(examId)) exam = e;
        if (exam == null) return StubServer.error(NO_EXAM, "no running exam with this id");
        JSONArray answers = exam.getJSONArray("answers");
        String[] given = answer.split(",");
        int right = 0;
        for (int i = 0; i < answers.length() && i < given.length; i++) if (answers.getString(i).equals(given[i].trim())) right++;
        int score = right * 100 / answers.length();
        int stamps = 0;
        if (score == 100 && h.passed.add(examId)) {
            stamps = exam.optInt("stamp", 1);
            String file = "";
            JSONArray works = StubServer.data().getJSONArray("works");
            for (int i = 0; i < works.length(); i++) {
                if (works.getJSONObject(i).getInt("work_id") == exam.optInt("title_id")) file = works.getJSONObject(i).getString("stamp_name");
            }
            for (int i = 0; i < stamps; i++) h.stamps.add(new Stamp(file));
        }
        return StubServer.reply(new JSONObject().put("examid", examId).put("score", score).put("success", score == 100 ? 1 : 0).put("stamp", stamps));
    }
}
