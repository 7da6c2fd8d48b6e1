package stubs.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the service's database and business rules behind its web API: customers
 * (sign-up, certification by texted code, push settings, gallery pattern and user key, backup
 * number), remote-check reservations and inquiries, notice feeds, consultation sessions, the
 * store's catalogue and the threat-permission uploads. Every answer is computed from what the
 * requests stored. Customers are unpaid ("ACN"); only makePaid, called by tests alone, makes one
 * paid ("PCN").
 */
final class ServiceState {
    static final class Answer {
        final boolean ok;
        final String desc;
        final Object response;

        Answer(boolean ok, String desc, Object response) {
            this.ok = ok;
            this.desc = desc;
            this.response = response;
        }
    }

    private static final class Customer {
        String pcno, phone, objId, name = "", type = "ACN", pattern = "", backupNum = "", token = "";
        final Map<String, String> push = new TreeMap<>();
        final Set<String> devices = new HashSet<>();
    }

    private static final class Request {
        String pcno, device, joinWay, kind, memo, date = "", time = "";
        String added, status = "R", changed = "", answer = "";
    }

    private static final class Session {
        String code, userId, phone;
        boolean claimed;
    }

    private static final class PendingCode {
        String phone, code;
        long expires;
    }

    /** The service's request kinds; the app shows rec_kind as the server sends it. */
    private static final Map<String, String> KINDS = Map.of("C02", "PC 원격점검 요청", "C03", "바이러스 치료",
            "C00", "에이전트 이용방법", "C21", "앱 이용방법", "C20", "기타");
    private static final String WRONG_CODE = "인증번호가 올바르지 않습니다.";
    private static final String NO_CUSTOMER = "가입된 고객 정보가 없습니다.";
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Random random = new SecureRandom();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, PendingCode> pendingCodes = new HashMap<>();
    private final Map<String, String> textedCodes = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> feeds = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, String> store = new HashMap<>();
    private final List<String> uploads = new ArrayList<>();
    private String pcAddress, consultAddress;
    private int pcPort, consultPort;

    ServiceState() {
        // The store lists the app as built: package and versionName of the project's manifest.
        try {
            String manifest = Files.readString(Path.of("src/main/AndroidManifest.xml"));
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            Matcher ver = Pattern.compile("android:versionName=\"([^\"]+)\"").matcher(manifest);
            if (pkg.find() && ver.find()) {
                store.put(pkg.group(1), ver.group(1));
            }
        } catch (Exception e) {
            // No manifest where the servers run: the store lists nothing until release().
        }
    }

    synchronized void setAgents(String pcAddress, int pcPort, String consultAddress, int consultPort) {
        this.pcAddress = pcAddress;
        this.pcPort = pcPort;
        this.consultAddress = consultAddress;
        this.consultPort = consultPort;
    }

    synchronized Answer answer(String endpoint, Map<String, String> f) {
        String device = ServiceServer.decode(f.get("serial")) + "/" + ServiceServer.decode(f.get("android_id"));
        Customer c = customers.get(f.getOrDefault("pcno", ""));
        switch (endpoint) {
            case "logout":
                if (c == null) return fail(NO_CUSTOMER);
                c.devices.remove(device);
                return ok("로그아웃 되었습니다.", Map.of());
            case "signup_app":
                return signUp(phone(f.get("ctn")));
            case "getcustomerreginfo":
                return regInfo(phone(f.get("ctn")), device, f.get("token"));
            case "setpushstate":
                return setPush(c, f.get("category"), f.get("p_status"), f.get("token"));
            case "getcertnobyphonenum":
                return textCode(phone(f.get("ctn")), device);
            case "getcustomerinfobycertno":
                return checkCode(ServiceServer.decode(f.get("cno")), device, f.get("token"));
            case "getrecentlyfeed": {
                Map<String, Object> all = new HashMap<>();
                for (String kind : new String[]{"news", "notice", "cast", "push"}) {
                    all.put(kind, page(kind, 0, 3));
                }
                return ok("", all);
            }
            case "getnewsfeed":
                return ok("", Map.of("list", page("news", f)));
            case "getserviceannounce":
                return ok("", Map.of("list", page("notice", f)));
            case "getsvccast":
                return ok("", Map.of("list", page("cast", f)));
            case "getpushlist":
                return ok("", Map.of("list", page("push", f)));
            case "getreservetracebypcno":
                return ok("", Map.of("trs", trace(f.getOrDefault("pcno", ""), device, "1".equals(f.get("view")) ? "A" : "B")));
            case "savereserveregist":
                return saveRequest(f, device);
            case "getreservehopeymd":
                return ok("", Map.of("date", dates(intOf(f.get("due"), 7))));
            case "getreservehopehhmm":
                return ok("", Map.of("time", times(f.get("ymd"))));
            case "remote_client.aspx":
            case "rsmentor_client.aspx":
                return claimSession(f.get("verify_no"));
            case "getconnectpcinfo":
                if (c == null) return fail("연결된 PC가 없습니다.");
                return ok("", Map.of("client_ip", pcAddress, "client_port", String.valueOf(pcPort)));
            case "getbackup_num":
                if (c == null) return fail(NO_CUSTOMER);
                return ok("", Map.of("backup_num", c.backupNum.isEmpty() ? "" : ServiceServer.encode(c.backupNum)));
            case "setbackup_num": {
                String num = phone(f.get("ctn"));
                if (c == null) return fail(NO_CUSTOMER);
                if (num.isEmpty()) return fail("휴대폰 번호가 없습니다.");
                c.backupNum = num;
                return ok("백업 번호가 등록되었습니다.", Map.of("backup_num", ServiceServer.encode(num)));
            }
            case "delbackup_num":
                if (c == null) return fail(NO_CUSTOMER);
                c.backupNum = "";
                return ok("백업 번호가 삭제되었습니다.", Map.of());
            case "setgallarypattern_test":
                return setPattern(c != null ? c : byPhone(phone(f.get("ctn"))), f.get("patt_num"));
            default:
                return null;
        }
    }

    private Answer signUp(String phone) {
        if (phone.isEmpty()) return fail("휴대폰 번호가 없습니다.");
        Customer c = byPhone(phone);
        if (c == null) {
            c = new Customer();
            c.pcno = String.valueOf(7000001 + customers.size());
            c.phone = phone;
            c.objId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            customers.put(c.pcno, c);
        }
        return ok("가입되었습니다.", Map.of("pcno", c.pcno));
    }

    private Answer regInfo(String phone, String device, String token) {
        if (phone.isEmpty()) return fail("휴대폰 번호가 없습니다.");
        Customer c = byPhone(phone);
        if (c == null) {
            return ok("", Map.of("reg_typ", "unreg", "usr_nm", ""));
        }
        bind(c, device, token);
        Map<String, Object> info = customerInfo(c);
        info.put("reg_typ", "reg");
        String code = "";
        for (Session s : sessions) {
            if (!s.claimed && phone.equals(s.phone)) code = s.code;
        }
        info.put("verify_no", code);
        return ok("", info);
    }

    private Answer setPush(Customer c, String category, String status, String token) {
        if (c == null) return fail(NO_CUSTOMER);
        if (!"C".equals(status) && !"D".equals(status) || category == null || category.isEmpty()) {
            return fail("잘못된 요청입니다.");
        }
        if (category.equals("all")) c.push.clear();
        c.push.put(category, status);
        if (token != null && !token.isEmpty()) c.token = token;
        return ok("", new TreeMap<>(c.push));
    }

    private Answer textCode(String phone, String device) {
        if (phone.isEmpty() || byPhone(phone) == null) return fail(NO_CUSTOMER);
        PendingCode p = new PendingCode();
        p.phone = phone;
        p.code = String.format("%06d", random.nextInt(1000000));
        p.expires = System.currentTimeMillis() + 3 * 60 * 1000;
        pendingCodes.put(device, p);
        // No text message can go out from here: the code is kept for smsCode() and printed.
        textedCodes.put(phone, p.code);
        System.out.println("[stub server] text to " + phone + ": " + p.code);
        return ok("인증번호가 발송되었습니다.", Map.of("verify_no", p.code));
    }

    private Answer checkCode(String code, String device, String token) {
        PendingCode p = pendingCodes.get(device);
        if (p == null || !p.code.equals(code) || p.expires < System.currentTimeMillis()) {
            return fail(WRONG_CODE);
        }
        pendingCodes.remove(device);
        Customer c = byPhone(p.phone);
        bind(c, device, token);
        return ok("", customerInfo(c));
    }

    private Answer setPattern(Customer c, String pattern) {
        if (c == null) return fail(NO_CUSTOMER);
        if (pattern == null || pattern.isEmpty()) return fail("패턴이 없습니다.");
        c.pattern = pattern;
        return ok("", Map.of("obj_id", c.objId, "patt_num", c.pattern));
    }

    private Answer saveRequest(Map<String, String> f, String device) {
        Request r = new Request();
        r.pcno = f.getOrDefault("pcno", "");
        r.device = device;
        r.joinWay = "A".equals(f.get("join_way")) ? "A" : "B";
        r.kind = f.get("rec_kind");
        r.memo = ServiceServer.decode(f.get("memo"));
        if (!KINDS.containsKey(r.kind)) return fail("문의 유형을 선택해 주세요.");
        if (r.memo.isEmpty()) return fail("내용을 입력하세요.");
        if (r.joinWay.equals("A")) {
            r.date = f.getOrDefault("p_date", "");
            r.time = f.getOrDefault("p_time", "");
            boolean open = false;
            for (Map<String, Object> slot : times(r.date)) {
                open |= slot.get("val").equals(r.time);
            }
            if (!open) return fail("예약가능한 시간이 아닙니다.");
        }
        r.added = LocalDateTime.now().format(STAMP);
        requests.add(r);
        return ok("정상 접수되었습니다.", Map.of());
    }

    private List<Map<String, Object>> trace(String pcno, String device, String joinWay) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.joinWay.equals(joinWay) && (!pcno.isEmpty() && pcno.equals(r.pcno) || device.equals(r.device))) {
                String question = r.memo;
                if (joinWay.equals("A")) {
                    LocalDate day = LocalDate.parse(r.date, YMD);
                    question = "예약일시 " + day.format(DAY) + " " + r.time.substring(0, 2) + ":" + r.time.substring(2) + "\n" + r.memo;
                }
                Map<String, Object> item = new HashMap<>();
                item.put("add_date", r.added);
                item.put("rsv_status_cd", r.status);
                item.put("rec_kind", KINDS.get(r.kind));
                item.put("change_date", r.changed);
                item.put("proc_memo", r.answer);
                item.put("question", question);
                list.add(0, item);
            }
        }
        return list;
    }

    /** Bookable days from today on: those of the next `due` days with a free hour left. */
    private List<Map<String, Object>> dates(int due) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < due; i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            if (!times(day.format(YMD)).isEmpty()) {
                list.add(Map.of("text", day.format(DateTimeFormatter.ofPattern("yyyy-MM-dd (E)", Locale.KOREAN)), "val", day.format(YMD)));
            }
        }
        return list;
    }

    /**
     * Free hours of a day within the next week, on the service's hours (weekdays 09-22,
     * Saturdays 09-17, closed on Sundays): not past, not booked by anyone.
     */
    private List<Map<String, Object>> times(String ymd) {
        List<Map<String, Object>> list = new ArrayList<>();
        LocalDate day;
        try {
            day = LocalDate.parse(ymd == null ? "" : ymd, YMD);
        } catch (DateTimeParseException e) {
            return list;
        }
        if (day.isBefore(LocalDate.now()) || !day.isBefore(LocalDate.now().plusDays(7))) {
            return list;
        }
        int last = day.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : day.getDayOfWeek() == DayOfWeek.SATURDAY ? 16 : 21;
        for (int h = 9; h <= last; h++) {
            String val = String.format("%02d00", h);
            boolean booked = false;
            for (Request r : requests) {
                booked |= r.joinWay.equals("A") && r.date.equals(ymd) && r.time.equals(val);
            }
            if (!booked && day.atTime(h, 0).isAfter(LocalDateTime.now())) {
                list.add(Map.of("text", String.format("%02d:00", h), "val", val));
            }
        }
        return list;
    }

    private Answer claimSession(String code) {
        for (Session s : sessions) {
            if (!s.claimed && s.code.equals(code)) {
                s.claimed = true;
                return ok("", Map.of("user_id", s.userId, "ip", consultAddress, "port", String.valueOf(consultPort)));
            }
        }
        return fail(WRONG_CODE);
    }

    private List<Map<String, Object>> page(String kind, Map<String, String> f) {
        return page(kind, intOf(f.get("skip"), 0), intOf(f.get("limit"), 20));
    }

    private List<Map<String, Object>> page(String kind, int skip, int limit) {
        List<Map<String, Object>> all = feeds.getOrDefault(kind, List.of());
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = all.size() - 1 - skip; i >= 0 && list.size() < limit; i--) {
            list.add(all.get(i));
        }
        return list;
    }

    private Map<String, Object> customerInfo(Customer c) {
        Map<String, Object> info = new HashMap<>();
        info.put("pcno", c.pcno);
        info.put("phone_num", c.phone);
        info.put("usr_nm", c.name);
        info.put("pcno_type", c.type);
        info.put("obj_id", c.objId);
        info.put("patt_num", c.pattern);
        return info;
    }

    private void bind(Customer c, String device, String token) {
        c.devices.add(device);
        if (token != null && !token.isEmpty()) c.token = token;
    }

    private Customer byPhone(String phone) {
        for (Customer c : customers.values()) {
            if (c.phone.equals(phone)) return c;
        }
        return null;
    }

    /** A phone number as sent: plain digits, or encoded by the app. */
    private static String phone(String value) {
        if (value == null) return "";
        String plain = value.matches("[0-9+\\- ]*") ? value : ServiceServer.decode(value);
        return plain.replaceAll("[^0-9]", "");
    }

    private static int intOf(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Answer ok(String desc, Object response) {
        return new Answer(true, desc, response);
    }

    private static Answer fail(String desc) {
        return new Answer(false, desc, "");
    }

    // What the service's staff and other systems do, and what tests check (through StubServers).

    synchronized boolean makePaid(String phone) {
        Customer c = byPhone(phone(phone));
        if (c == null) return false;
        c.type = "PCN";
        return true;
    }

    synchronized String pushSettings(String phone) {
        Customer c = byPhone(phone(phone));
        return c == null ? "" : c.push + " " + c.token;
    }

    synchronized String smsCode(String phone) {
        return textedCodes.getOrDefault(phone(phone), "");
    }

    synchronized String openConsultation(String phone) {
        Set<String> used = new HashSet<>();
        for (Session s : sessions) {
            if (!s.claimed) used.add(s.code);
        }
        Session s = new Session();
        do {
            s.code = String.format("%04d", random.nextInt(10000));
        } while (used.contains(s.code));
        s.userId = "RS" + String.format("%06d", sessions.size() + 1);
        s.phone = phone == null ? null : phone(phone);
        sessions.add(s);
        return s.code;
    }

    synchronized void publish(String kind, String... keyValues) {
        Map<String, Object> item = new HashMap<>();
        item.put("w_date", LocalDate.now().format(DAY));
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            item.put(keyValues[i], keyValues[i + 1]);
        }
        feeds.computeIfAbsent(kind, k -> new ArrayList<>()).add(item);
    }

    synchronized boolean answerRequest(String question, String text) {
        for (Request r : requests) {
            if (r.status.equals("R") && r.memo.equals(question)) {
                r.status = "C";
                r.changed = LocalDateTime.now().format(STAMP);
                r.answer = text;
                return true;
            }
        }
        return false;
    }

    synchronized void release(String pkg, String version) {
        store.put(pkg, version);
    }

    synchronized String storeVersion(String pkg) {
        return store.get(pkg);
    }

    synchronized int collect(String clientData) {
        uploads.add(clientData == null ? "" : clientData);
        return uploads.size();
    }
}
