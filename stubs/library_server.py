#!/usr/bin/env python3
"""Stand-in for the library server, for development and tests.

A small in-memory HTTP server on 127.0.0.1 that answers the calls the app makes
under /api/v1: accounts and tokens, the browser (device) sign-in page, the
document library read from library.json beside this file, search, saved texts
and a plain assistant stream built from the library's own passages.

    python3 stubs/library_server.py [--port N] [--access-ttl S] [--challenge-ttl S] [--device-ttl S] [--day-limit N]

The first stdout line is "PORT <n>". Codes that a real service would email are
printed as "MAIL <email> <signup|reset> <code>".
"""
import argparse
import datetime
import hashlib
import html
import json
import math
import os
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

API = "/api/v1"
PAGE = 50
HOST = "127.0.0.1"
DEVICE_INTERVAL = 2
RESEND_AFTER = 30
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "library.json")

# The server's own list, alphabetical (the app's built-in signup list is another).
COUNTRIES = sorted([
    "العراق", "لبنان", "سوريا", "الكويت", "البحرين", "السعودية", "إيران", "باكستان",
    "الهند", "أفغانستان", "ألمانيا", "المملكة المتحدة", "كندا", "أستراليا", "أخرى",
])

ARGS = None
PORT = 0
LOCK = threading.Lock()
OUT = threading.Lock()

USERS = {}       # user id -> {id, email, display_name, country, salt, hash}
BY_EMAIL = {}    # email -> user id
CHALLENGES = {}  # challenge -> {email, code, at, verified}
RESETS = {}      # email -> (code, at)
REFRESH = {}     # refresh token -> (user id, session id)
ACCESS = {}      # access token -> (user id, expiry, session id)
DEVICES = {}     # device code -> {user_code, at, user}
SAVED = {}       # user id -> {"cases": {id: case}, "texts": {id: text}}
CONVS = {}       # user id -> {conversation id: conversation}
USAGE = {}       # user id -> {day, day_used, month, month_used}

class Fail(Exception):
    """An error answer: the status and the body's `detail`."""

    def __init__(self, status, detail):
        super().__init__(status)
        self.status, self.detail = status, detail

def coded(status, code, message):
    return Fail(status, {"code": code, "message": message})

def invalid(field, msg):
    """A FastAPI-style validation error naming one body field."""
    return Fail(422, [{"loc": ["body", field], "msg": msg, "type": "value_error"}])

def say(line):
    with OUT:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()

def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="seconds")

def new_id():
    return secrets.token_hex(8)

def text(body, key):
    value = body.get(key)
    return value.strip() if isinstance(value, str) else ""

def required(body, key):
    value = text(body, key)
    if not value:
        raise invalid(key, "Field required")
    return value

# ── text matching ────────────────────────────────────────────────────────────

MARKS = set(range(0x064B, 0x0653)) | {0x0670, 0x0640}
EDGE = set(".,;:!؟»«()[]{}'\"-_،؛")

def fold(s):
    """Lowercased s without Arabic marks, and the index in s of each kept character."""
    out, where = [], []
    for i, ch in enumerate(s):
        if ord(ch) in MARKS:
            continue
        low = ch.lower()
        out.append(low if len(low) == 1 else ch)
        where.append(i)
    return "".join(out), where

def parse(raw):
    """The query's terms, by the same rules as the app's Query.parse."""
    exact, fuzzy, excl, op = [], [], [], "AND"
    i, n = 0, len(raw)
    while i < n:
        if raw[i].isspace():
            i += 1
            continue
        if raw[i] == '"':
            end = raw.find('"', i + 1)
            end = n if end == -1 else end
            phrase = raw[i + 1:end].strip().lower()
            if phrase and phrase not in exact:
                exact.append(phrase)
            i = end + 1
            continue
        start = i
        while i < n and not raw[i].isspace():
            i += 1
        token = raw[start:i]
        if token.upper() in ("AND", "OR"):
            op = token.upper()
        elif token.startswith("-"):
            word = token[1:].strip().lower()
            if word and word not in excl:
                excl.append(word)
        elif token.lower() not in fuzzy:
            fuzzy.append(token.lower())
    return {"exact": exact, "fuzzy": fuzzy, "excl": excl, "op": op}

def terms(pq):
    """Folded positive terms as (term, whole words only)."""
    out = [(" ".join(fold(p)[0].split()), True) for p in pq["exact"]]
    out += [(fold(w)[0], False) for w in pq["fuzzy"]]
    return [t for t in out if t[0]]

def edge(s, i):
    return i < 0 or i >= len(s) or s[i].isspace() or s[i] in EDGE

def find(folded, term, whole):
    """Offsets of term in folded text; whole terms must stand between word edges."""
    out, i = [], folded.find(term)
    while i != -1:
        if not whole or (edge(folded, i - 1) and edge(folded, i + len(term))):
            out.append(i)
        i = folded.find(term, i + 1)
    return out

def spans(para, tl):
    """Sorted (start, end) of every term match, in the paragraph's own offsets."""
    folded, where = para["fold"]
    out = []
    for term, whole in tl:
        out += [(where[i], where[i + len(term) - 1] + 1) for i in find(folded, term, whole)]
    return sorted(out)

def window(s, a, b, size):
    """A stretch of s of about size characters around [a, b), cut at spaces."""
    if len(s) <= size:
        return 0, len(s)
    lo = max(0, a - size // 3)
    hi = min(len(s), max(b, lo + size))
    lo = s.rfind(" ", 0, lo) + 1 if lo > 0 else 0
    if hi < len(s):
        k = s.find(" ", hi)
        hi = len(s) if k == -1 else k
    return lo, hi

# ── the library ──────────────────────────────────────────────────────────────

DOCS, BY_ID, FOLDERS = [], {}, {}
UPDATED = ""

def paragraphs(texts):
    """The paragraphs with their offsets (a blank line between two), and the text's length."""
    at, paras = 0, []
    for t in texts:
        paras.append({"start": at, "text": t, "fold": fold(t)})
        at += len(t) + 2
    return paras, max(0, at - 2)

def load():
    global UPDATED
    with open(DATA, encoding="utf-8") as f:
        data = json.load(f)
    for d in data["documents"]:
        doc = {k: d.get(k, "") for k in ("id", "name", "title", "speaker", "date_label", "date_key")}
        doc["folder"] = d["folder"].strip("/")
        doc["path"] = doc["folder"] + "/" + doc["name"]
        doc["paragraphs"], doc["characters"] = paragraphs(d["paragraphs"])
        DOCS.append(doc)
        BY_ID[doc["id"]] = doc
        parts = doc["folder"].split("/")
        for k in range(1, len(parts) + 1):
            FOLDERS.setdefault("/".join(parts[:k]), parts[k - 1])
    # A long book, every sample passage six times over (more than one saved text holds), kept out of
    # the tree, the search and the status so their counts stay: it opens by its id alone.
    paras, characters = paragraphs([p["text"] for d in DOCS for p in d["paragraphs"]] * 6)
    BY_ID["book"] = dict(DOCS[0], id="book", name="جامع النصوص", title="جامع النصوص", folder="كتب",
                         path="كتب/جامع النصوص", paragraphs=paras, characters=characters)
    stamp = datetime.datetime.fromtimestamp(os.path.getmtime(DATA), datetime.timezone.utc)
    UPDATED = stamp.isoformat(timespec="seconds")

def meta(d):
    out = {k: d[k] for k in ("id", "name", "title", "speaker", "date_label", "date_key", "folder", "path")}
    out["parts"] = d["path"].split("/")
    return out

def under(path, folder):
    return folder == "" or path == folder or path.startswith(folder + "/")

def parent(path):
    return path.rsplit("/", 1)[0] if "/" in path else ""

def scoped(folder, exclude):
    return [d for d in DOCS if under(d["folder"], folder)
            and not any(x and under(d["folder"], x) for x in exclude)]

def matching(body):
    """The parsed query, the qualifying documents in the asked order, and their hits."""
    pq = parse(str(body.get("q") or ""))
    tl, ex = terms(pq), [w for w in (fold(x)[0] for x in pq["excl"]) if w]
    folder = str(body.get("folder") or "").strip("/")
    exclude = [str(x).strip("/") for x in body.get("exclude") or [] if isinstance(x, str)]
    docs = []
    for d in scoped(folder, exclude) if tl or ex else []:
        folded = [p["fold"][0] for p in d["paragraphs"]]
        if any(find(f, x, False) for f in folded for x in ex):
            continue
        found = [any(find(f, t, w) for f in folded) for t, w in tl]
        if not tl or (all(found) if pq["op"] == "AND" else any(found)):
            docs.append(d)
    sort = body.get("sort")
    if sort in ("newest", "oldest"):
        docs.sort(key=lambda d: d["date_key"], reverse=sort == "newest")
    hits = []
    for d in docs:
        for p in d["paragraphs"][:1] if not tl else d["paragraphs"]:
            found = spans(p, tl) if tl else [(0, 0)]
            if found:
                a, b = window(p["text"], found[0][0], found[0][1], 300)
                hits.append({"doc": meta(d), "excerpt": p["text"][a:b], "start": p["start"] + a})
    return pq, docs, hits

def document(doc_id):
    d = BY_ID.get(doc_id)
    if not d:
        raise Fail(404, "النص غير موجود.")
    return d

# ── accounts ─────────────────────────────────────────────────────────────────

EMAIL = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")

def digest(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 20000).hex()

def public(u):
    return {"id": u["id"], "email": u["email"], "display_name": u["display_name"],
            "country": u["country"], "email_verified": True}

def six():
    return "%06d" % secrets.randbelow(1000000)

def mail(email, purpose, code):
    say(f"MAIL {email} {purpose} {code}")

def email_of(body):
    email = text(body, "email").lower()
    if not EMAIL.fullmatch(email):
        raise invalid("email", "value is not a valid email address")
    return email

def password_of(body, key):
    value = body.get(key)
    if not isinstance(value, str) or len(value) < 8:
        raise invalid(key, "String should have at least 8 characters")
    return value

def password_matches(uid, password):
    return isinstance(password, str) and digest(password, USERS[uid]["salt"]) == USERS[uid]["hash"]

def set_password(u, password):
    u["salt"] = secrets.token_bytes(16)
    u["hash"] = digest(password, u["salt"])

def issue(uid, session=None):
    """Fresh tokens for the account, in a new session unless one is given (refresh)."""
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    session = session or new_id()
    REFRESH[refresh] = (uid, session)
    ACCESS[access] = (uid, time.time() + ARGS.access_ttl, session)
    return {"access_token": access, "refresh_token": refresh, "expires_in": ARGS.access_ttl,
            "token_type": "bearer", "user": public(USERS[uid])}

def challenge_of(body):
    """The challenge id in the body and its record, unless unknown or expired."""
    cid = str(body.get("challenge") or "")
    ch = CHALLENGES.get(cid)
    if not ch or time.time() - ch["at"] > ARGS.challenge_ttl:
        raise coded(410, "CHALLENGE_EXPIRED", "انتهت صلاحية طلب التسجيل؛ ابدأ من جديد.")
    return cid, ch

def send_challenge(cid):
    ch = CHALLENGES[cid]
    ch.update(code=six(), at=time.time(), verified=False)
    mail(ch["email"], "signup", ch["code"])
    return {"challenge": cid, "email": ch["email"],
            "expires_minutes": max(1, math.ceil(ARGS.challenge_ttl / 60)), "resend_after": RESEND_AFTER}

def signup_start(h):
    email = email_of(h.body)
    if email in BY_EMAIL:
        raise coded(409, "EMAIL_EXISTS", "لهذا البريد حساب من قبل؛ سجّل الدخول.")
    cid = secrets.token_urlsafe(16)
    CHALLENGES[cid] = {"email": email}
    return send_challenge(cid)

def signup_resend(h):
    return send_challenge(challenge_of(h.body)[0])

def signup_verify(h):
    ch = challenge_of(h.body)[1]
    if text(h.body, "code") != ch["code"]:
        raise Fail(400, "الرمز غير صحيح.")
    ch["verified"] = True
    return {"message": "تم تأكيد البريد."}

def signup_complete(h):
    password = password_of(h.body, "password")
    name = required(h.body, "display_name")
    cid, ch = challenge_of(h.body)
    if not ch["verified"]:
        raise Fail(400, "أكّد بريدك بالرمز أولاً.")
    if ch["email"] in BY_EMAIL:
        raise coded(409, "EMAIL_EXISTS", "لهذا البريد حساب من قبل؛ سجّل الدخول.")
    uid = new_id()
    USERS[uid] = {"id": uid, "email": ch["email"], "display_name": name,
                  "country": text(h.body, "country")}
    set_password(USERS[uid], password)
    BY_EMAIL[ch["email"]] = uid
    del CHALLENGES[cid]
    return issue(uid)

def login(h):
    uid = BY_EMAIL.get(text(h.body, "email").lower())
    if not uid or not password_matches(uid, h.body.get("password")):
        raise coded(401, "INVALID_CREDENTIALS", "البريد أو كلمة المرور غير صحيحة.")
    return issue(uid)

def refresh(h):
    uid, session = REFRESH.pop(str(h.body.get("refresh_token") or ""), (None, None))
    if uid not in USERS:
        raise coded(401, "INVALID_REFRESH", "انتهت جلستك؛ سجّل الدخول من جديد.")
    return issue(uid, session)

def logout(h):
    session = REFRESH.pop(str(h.body.get("refresh_token") or ""), (None, None))[1]
    for access in [a for a, v in ACCESS.items() if session and v[2] == session]:
        del ACCESS[access]
    return {"message": "تم الخروج."}

def forgot_password(h):
    email = email_of(h.body)
    if email in BY_EMAIL:
        RESETS[email] = (six(), time.time())
        mail(email, "reset", RESETS[email][0])
    return {"message": "إذا كان البريد مسجّلاً فقد أُرسل إليه رمز من ستة أرقام."}

def reset_password(h):
    password = password_of(h.body, "new_password")
    email = text(h.body, "email").lower()
    entry = RESETS.get(email)
    if not entry or entry[0] != text(h.body, "code") or time.time() - entry[1] > ARGS.challenge_ttl:
        raise Fail(400, "الرمز غير صحيح أو انتهت صلاحيته.")
    set_password(USERS[BY_EMAIL[email]], password)
    del RESETS[email]
    return {"message": "تم تغيير كلمة المرور."}

def device_start(h):
    code = secrets.token_urlsafe(24)
    letters = "BCDFGHJKLMNPQRSTVWXZ"
    user_code = "".join(secrets.choice(letters) for _ in range(8))
    user_code = user_code[:4] + "-" + user_code[4:]
    DEVICES[code] = {"user_code": user_code, "at": time.time(), "user": None}
    uri = f"http://{HOST}:{PORT}/device"
    return {"device_code": code, "user_code": user_code, "verification_uri": uri,
            "verification_uri_complete": uri + "?code=" + quote(user_code),
            "expires_in": ARGS.device_ttl, "interval": DEVICE_INTERVAL}

def device_token(h):
    code = str(h.body.get("device_code") or "")
    d = DEVICES.get(code)
    if not d:
        raise coded(400, "INVALID_GRANT", "طلب الدخول غير معروف؛ ابدأ من جديد.")
    if time.time() - d["at"] > ARGS.device_ttl:
        raise coded(410, "EXPIRED_TOKEN", "انتهت مهلة الموافقة؛ ابدأ من جديد.")
    if d["user"] is None:
        return 202, {"detail": "authorization_pending"}
    del DEVICES[code]
    return issue(d["user"])

def device_approve(form):
    """Approves the device whose user code is in the form; answers a line for the page."""
    user_code = form.get("code", "").strip().upper()
    d = next((d for d in DEVICES.values() if d["user_code"] == user_code), None)
    if not d or time.time() - d["at"] > ARGS.device_ttl:
        return 400, "الرمز غير معروف أو انتهت مهلته."
    uid = BY_EMAIL.get(form.get("email", "").strip().lower())
    if not uid or not password_matches(uid, form.get("password", "")):
        return 401, "البريد أو كلمة المرور غير صحيحة."
    d["user"] = uid
    return 200, "تمت الموافقة. عد إلى التطبيق."

# ── the signed-in account ────────────────────────────────────────────────────

def me(h):
    return public(USERS[h.uid])

def update_me(h):
    name = required(h.body, "display_name")
    USERS[h.uid].update(display_name=name, country=text(h.body, "country"))
    return public(USERS[h.uid])

def countries(h):
    return {"countries": COUNTRIES}

def usage(uid):
    today = datetime.date.today()
    use = USAGE.setdefault(uid, {"day": today, "day_used": 0, "month": today.strftime("%Y-%m"), "month_used": 0})
    if use["day"] != today:
        use.update(day=today, day_used=0)
    if use["month"] != today.strftime("%Y-%m"):
        use.update(month=today.strftime("%Y-%m"), month_used=0)
    return use

def quota_of(uid):
    use = usage(uid)
    return {"day_used": use["day_used"], "day_limit": ARGS.day_limit,
            "month_used": use["month_used"], "month_limit": ARGS.day_limit * 30,
            "plan": "free", "service_capped": False}

def quota(h):
    return quota_of(h.uid)

# ── library endpoints ────────────────────────────────────────────────────────

def status(h):
    return {"library": {"ready": True, "documents": len(DOCS),
                        "chunks": sum(len(d["paragraphs"]) for d in DOCS),
                        "pending": 0, "updated_at": UPDATED, "message": ""},
            "ai": {"enabled": True}}

def folders(h):
    path = h.query.get("path", [""])[0].strip("/")
    if path and path not in FOLDERS:
        raise Fail(404, "المجلد غير موجود.")
    subs = [{"path": p, "name": name, "count": len(scoped(p, []))}
            for p, name in FOLDERS.items() if parent(p) == path]
    return {"path": path, "name": FOLDERS.get(path, "المكتبة"), "folders": subs,
            "documents": [meta(d) for d in DOCS if d["folder"] == path]}

def search(h):
    pq, _, hits = matching(h.body)
    try:
        offset = max(0, int(h.body.get("offset") or 0))
    except (TypeError, ValueError):
        raise invalid("offset", "Input should be a valid integer")
    return {"total": len(hits), "hits": hits[offset:offset + PAGE], "query": pq}

def search_names(h):
    names = []
    for d in matching(h.body)[1]:
        if d["name"] not in names:
            names.append(d["name"])
    return {"names": names}

def read_document(h, doc_id):
    d = document(doc_id)
    out = meta(d)
    out["paragraphs"] = [{"start": p["start"], "text": p["text"]} for p in d["paragraphs"]]
    out["characters"] = d["characters"]
    return out

def snippets(h, doc_id):
    d = document(doc_id)
    tl = terms(parse(h.query.get("q", [""])[0]))
    out = []
    for p in d["paragraphs"] if tl else []:
        reach = -1
        for a, b in spans(p, tl):
            if a < reach:
                continue
            lo, hi = window(p["text"], a, b, 200)
            out.append({"start": p["start"] + lo, "text": p["text"][lo:hi], "match": a - lo})
            reach = hi
    return {"snippets": out}

# ── saved texts ──────────────────────────────────────────────────────────────

def store(uid):
    return SAVED.setdefault(uid, {"cases": {}, "texts": {}})

def saved(h):
    s = store(h.uid)
    texts = list(s["texts"].values())[::-1]
    return {"root_count": sum(1 for t in texts if t["case_id"] is None),
            "cases": [{"id": c["id"], "title": c["title"],
                       "count": sum(1 for t in texts if t["case_id"] == c["id"])}
                      for c in s["cases"].values()],
            "texts": texts}

def case_of(h, case_id):
    case = store(h.uid)["cases"].get(case_id)
    if not case:
        raise Fail(404, "الملف غير موجود.")
    return case

def text_of(h, text_id):
    item = store(h.uid)["texts"].get(text_id)
    if not item:
        raise Fail(404, "النص المحفوظ غير موجود.")
    return item

def create_case(h):
    case = {"id": new_id(), "title": required(h.body, "title")}
    store(h.uid)["cases"][case["id"]] = case
    return {"case": case}

def rename_case(h, case_id):
    case = case_of(h, case_id)
    case["title"] = required(h.body, "title")
    return {"case": case}

def delete_case(h, case_id):
    case_of(h, case_id)
    s = store(h.uid)
    del s["cases"][case_id]
    s["texts"] = {k: t for k, t in s["texts"].items() if t["case_id"] != case_id}
    return {}

def save_text(h):
    content = required(h.body, "content")
    doc_id = text(h.body, "doc_id")
    d = document(doc_id) if doc_id else None
    case_id = h.body.get("case_id") or None
    if case_id is not None:
        case_of(h, case_id)
    try:
        position = int(h.body.get("position") or 0)
    except (TypeError, ValueError):
        raise invalid("position", "Input should be a valid integer")
    item = {"id": new_id(), "case_id": case_id, "title": text(h.body, "title") or content[:60],
            "content": content, "doc_id": doc_id, "position": position,
            "source_title": d["title"] if d else "", "source_path": d["path"] if d else "",
            "speaker": d["speaker"] if d else "", "date_label": d["date_label"] if d else "",
            "created_at": now_iso()}
    store(h.uid)["texts"][item["id"]] = item
    return {"text": item}

def change_text(h, text_id):
    item = text_of(h, text_id)
    if h.body.get("move"):
        case_id = h.body.get("case_id") or None
        if case_id is not None:
            case_of(h, case_id)
        item["case_id"] = case_id
    elif "title" in h.body:
        item["title"] = required(h.body, "title")
    return {"text": item}

def delete_text(h, text_id):
    text_of(h, text_id)
    del store(h.uid)["texts"][text_id]
    return {}

# ── the assistant ────────────────────────────────────────────────────────────

STOP = set("""ما ماذا لماذا كيف متى أين هل من في عن على إلى الى التي الذي الذين هذا هذه ذلك
تلك كان قال يقول أو ثم لا لم لن بين عند كل بعض اذكر أريد أعرف يجب""".split())
PREFIXES = ("وال", "بال", "فال", "ال")

def keywords(question):
    out = []
    for w in re.findall(r"\w+", fold(question)[0]):
        if w in STOP or len(w) < 3:
            continue
        for pre in PREFIXES:
            if w.startswith(pre) and len(w) - len(pre) >= 3:
                w = w[len(pre):]
                break
        if w not in out:
            out.append(w)
    return out

def passages(question, doc):
    """Up to five paragraphs holding most of the question's words, as numbered sources."""
    words, scored = keywords(question), []
    for d in [doc] if doc else DOCS:
        for p in d["paragraphs"]:
            score = sum(1 for w in words if w in p["fold"][0])
            if score:
                scored.append((-score, len(scored), d, p))
    scored.sort(key=lambda s: s[:2])
    picked = [(d, p) for _, _, d, p in scored[:5]]
    if not picked and doc:
        picked = [(doc, p) for p in doc["paragraphs"][:3]]
    return [{"n": n, "id": d["id"], "title": d["title"], "speaker": d["speaker"],
             "date_key": d["date_key"], "start": p["start"], "end": p["start"] + len(p["text"]),
             "excerpt": p["text"]} for n, (d, p) in enumerate(picked, 1)]

def compose(sources, doc):
    head = f"هذا ما يقوله «{doc['title']}» في سؤالك:" if doc else "هذا ما تقوله نصوص المكتبة في سؤالك:"
    lines = [head, ""]
    for s in sources:
        first = re.split(r"(?<=[.؟!])\s", s["excerpt"])[0]
        lines.append(f"- {s['speaker']}، «{s['title']}»: {first} [{s['n']}]")
    lines += ["", "افتح المصادر المرقّمة لقراءة كل مقطع في سياقه."]
    return "\n".join(lines)

def ask(h):
    """Counts the question, stores the turn and answers the frames to stream."""
    question = required(h.body, "question")
    doc_id = text(h.body, "doc_id")
    doc = document(doc_id) if doc_id else None
    use = usage(h.uid)
    if use["day_used"] >= ARGS.day_limit:
        raise coded(429, "DAILY_LIMIT", "بلغتَ الحدّ اليومي لأسئلة المساعد؛ عُد غداً.")
    frames = [("start", {"quota": quota_of(h.uid)})]
    use["day_used"] += 1
    use["month_used"] += 1
    trail = [f"أقرأ «{doc['title']}»…" if doc else "أبحث في المكتبة…"]
    sources = passages(question, doc)
    if sources:
        trail += ["أجمع المقاطع…", "أكتب الجواب…"]
        answer, mode = compose(sources, doc), "research"
    else:
        answer, mode = "لم أجد في نصوص المكتبة ما يتّصل بسؤالك. جرّب كلمات أخرى.", "empty"
    frames += [("status", {"text": t}) for t in trail]
    frames.append(("sources", {"sources": sources, "mode": mode}))
    chunks = re.findall(r"(?:\S+\s*){1,4}", answer)
    frames += [("delta", {"t": c}) for c in chunks]
    frames.append(("done", {"mode": mode, "no_sources": True} if not sources else {"mode": mode}))
    cid = text(h.body, "conversation_id") or new_id()
    conv = CONVS.setdefault(h.uid, {}).setdefault(cid, {"id": cid, "title": question[:80], "turns": []})
    conv["turns"].append({"question": question, "answer": answer, "sources": sources,
                          "trail": trail, "error": ""})
    conv["updated_at"], conv["stamp"] = now_iso(), time.time()
    return frames

def conversations(h):
    convs = sorted(CONVS.get(h.uid, {}).values(), key=lambda c: c["stamp"], reverse=True)
    return {"conversations": [{"id": c["id"], "title": c["title"], "turns": len(c["turns"]),
                               "updated_at": c["updated_at"], "client": "android"} for c in convs]}

def conversation_of(h, cid):
    conv = CONVS.get(h.uid, {}).get(cid)
    if not conv:
        raise Fail(404, "المحادثة غير موجودة.")
    return conv

def conversation(h, cid):
    conv = conversation_of(h, cid)
    return {"id": conv["id"], "title": conv["title"], "turns": conv["turns"]}

def delete_conversation(h, cid):
    conversation_of(h, cid)
    del CONVS[h.uid][cid]
    return {}

# ── HTTP ─────────────────────────────────────────────────────────────────────

SEG = "([^/]+)"
ROUTES = [  # method, path under /api/v1, handler, needs a bearer token
    ("POST", "/auth/login", login, False),
    ("POST", "/auth/logout", logout, False),
    ("POST", "/auth/refresh", refresh, False),
    ("POST", "/auth/forgot-password", forgot_password, False),
    ("POST", "/auth/reset-password", reset_password, False),
    ("POST", "/auth/signup/start", signup_start, False),
    ("POST", "/auth/signup/resend", signup_resend, False),
    ("POST", "/auth/signup/verify", signup_verify, False),
    ("POST", "/auth/signup/complete", signup_complete, False),
    ("POST", "/auth/device/start", device_start, False),
    ("POST", "/auth/device/token", device_token, False),
    ("GET", "/users/me", me, True),
    ("PATCH", "/users/me", update_me, True),
    ("GET", "/users/countries", countries, True),
    ("GET", "/library/status", status, True),
    ("GET", "/library/folders", folders, True),
    ("POST", "/library/search", search, True),
    ("POST", "/library/search/names", search_names, True),
    ("GET", "/library/documents/" + SEG, read_document, True),
    ("GET", "/library/documents/" + SEG + "/snippets", snippets, True),
    ("GET", "/saved", saved, True),
    ("POST", "/saved/cases", create_case, True),
    ("PATCH", "/saved/cases/" + SEG, rename_case, True),
    ("DELETE", "/saved/cases/" + SEG, delete_case, True),
    ("POST", "/saved/texts", save_text, True),
    ("PATCH", "/saved/texts/" + SEG, change_text, True),
    ("DELETE", "/saved/texts/" + SEG, delete_text, True),
    ("POST", "/library/ask", ask, True),
    ("GET", "/library/assistant/conversations", conversations, True),
    ("GET", "/library/assistant/conversations/" + SEG, conversation, True),
    ("DELETE", "/library/assistant/conversations/" + SEG, delete_conversation, True),
    ("GET", "/library/assistant/quota", quota, True),
]

PAGE_HTML = """<!doctype html><html lang="ar" dir="rtl"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width"><title>الدخول من المتصفح</title></head>
<body><h1>الدخول من المتصفح</h1>{body}</body></html>"""

FORM_HTML = """<form method="post" action="/device">
<p>الرمز: <input name="code" value="{code}"></p>
<p>البريد: <input name="email" type="email"></p>
<p>كلمة المرور: <input name="password" type="password"></p>
<p><button type="submit">موافقة</button></p></form>"""

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    do_GET = do_POST = do_PATCH = do_DELETE = lambda self: self.route()

    def route(self):
        method = self.command
        url = urlsplit(self.path)
        self.query = parse_qs(url.query, keep_blank_values=True)
        if url.path == "/device" and method in ("GET", "POST"):
            return self.device_page(method)
        try:
            for verb, pattern, fn, authed in ROUTES:
                found = re.fullmatch(re.escape(API) + pattern, url.path)
                if found and verb == method:
                    break
            else:
                raise Fail(404, "المسار غير موجود.")
            self.body = self.read_json() if method in ("POST", "PATCH") else {}
            with LOCK:
                self.uid = self.bearer() if authed else None
                result = fn(self, *(unquote(g) for g in found.groups()))
            if isinstance(result, list):
                return self.stream(result)
            code, result = result if isinstance(result, tuple) else (200, result)
            self.send_json(code, result)
        except Fail as e:
            self.send_json(e.status, {"detail": e.detail})

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        entry = ACCESS.get(token)
        if not entry or entry[1] < time.time() or entry[0] not in USERS:
            ACCESS.pop(token, None)
            raise coded(401, "TOKEN_EXPIRED", "انتهت صلاحية الجلسة؛ سجّل الدخول من جديد.")
        return entry[0]

    def read_raw(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def read_json(self):
        raw = self.read_raw()
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            body = None
        if not isinstance(body, dict):
            raise Fail(422, [{"loc": ["body"], "msg": "Input should be a JSON object", "type": "json_invalid"}])
        return body

    def send_bytes(self, code, data, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, code, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_bytes(code, data, "application/json; charset=utf-8")

    def stream(self, frames):
        """Sends the frames as server-sent events, one flush each."""
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            for name, data in frames:
                line = json.dumps(data, ensure_ascii=False)
                self.wfile.write(f"event: {name}\ndata: {line}\n\n".encode("utf-8"))
                self.wfile.flush()
                time.sleep(0.05)
        except OSError:
            pass

    def device_page(self, method):
        if method == "GET":
            code = html.escape(self.query.get("code", [""])[0])
            answer, body = 200, FORM_HTML.format(code=code)
        else:
            form = {k: v[0] for k, v in parse_qs(self.read_raw().decode("utf-8")).items()}
            with LOCK:
                answer, message = device_approve(form)
            body = f"<p>{html.escape(message)}</p>"
        self.send_bytes(answer, PAGE_HTML.format(body=body).encode("utf-8"), "text/html; charset=utf-8")

def main():
    global ARGS, PORT
    parser = argparse.ArgumentParser(description="Stand-in for the library server (development and tests).")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (0 = any free port)")
    parser.add_argument("--access-ttl", type=int, default=900, help="access token lifetime in seconds")
    parser.add_argument("--challenge-ttl", type=int, default=900, help="signup and reset code lifetime in seconds")
    parser.add_argument("--device-ttl", type=int, default=600, help="browser sign-in lifetime in seconds")
    parser.add_argument("--day-limit", type=int, default=20, help="assistant questions per account per day")
    ARGS = parser.parse_args()
    load()
    server = ThreadingHTTPServer((HOST, ARGS.port), Handler)
    PORT = server.server_address[1]
    say(f"PORT {PORT}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
