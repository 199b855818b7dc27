#!/usr/bin/env python3
"""Stand-in for the company's backend that the app talks to (PublicFun.api_link + path).

Start:  python3 stubs/api_server.py --port 8080      (--port 0 picks a free port)
        optional: --seed FILE (default: seed.json next to this file)

The first line on stdout is "PORT <n>", the port it listens on (127.0.0.1).
Point the app at it with PublicFun.api_link = "http://127.0.0.1:<n>/api/".

Python 3 standard library only. Data lives in memory, loaded at start from the seed file.
Requests: POST /api/<path>, body form-urlencoded (whatever the Content-Type says) or
multipart/form-data (uploads). Every answer is HTTP 200 with JSON:
  success  {"status": 1, "data": ...}
  failure  {"status": 0, "data": {"error_code": <int>, "message": "<text>"}}
  error_code 1003 = unknown or ended token.
GET serves uploaded files (/files/...), placeholder images (/img/<kind>.png),
name-card QR images (/qr/<id>.png) and public name cards (/card/<id>).
The forgot-password code is printed on stdout ("RESET-CODE <email> <code>"), standing in for the e-mail.
"""

import argparse
import calendar
import datetime
import hashlib
import json
import math
import os
import re
import secrets
import struct
import sys
import threading
import time
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ERR_GENERAL = 1000
ERR_INPUT = 1001
ERR_NOT_FOUND = 1002
ERR_TOKEN = 1003
ERR_SIGN_IN = 1004

ARCHIVE_PAGE_SIZE = 10
LIST_PAGE_SIZE = 100
RESET_CODE_SECONDS = 15 * 60

LOCK = threading.RLock()
DB = {}


class ApiError(Exception):
    def __init__(self, code, message, errors=False):
        super().__init__(message)
        self.code = code
        self.message = message
        self.errors = errors  # also send data.errors (the forgot-password screens read it)


# ---------------------------------------------------------------- time and text helpers

def now():
    return int(time.time())


def fmt_dt(ts):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(ts)) if ts else ""


def fmt_date(ts):
    return time.strftime("%Y-%m-%d", time.localtime(ts)) if ts else ""


def fmt_time(ts):
    return time.strftime("%I:%M %p", time.localtime(ts)) if ts else ""


def day_label(ts):
    d = datetime.date.fromtimestamp(ts)
    today = datetime.date.today()
    if d == today:
        return "Today"
    if d == today + datetime.timedelta(days=1):
        return "Tomorrow"
    return d.strftime("%a, %d %b %Y")


def parse_offset(text, base):
    """'+2d 10:00' -> that day at 10:00; '-3h' -> three hours before base (both local time)."""
    m = re.fullmatch(r"([+-]\d+)([dh])(?: (\d{1,2}):(\d{2}))?", text.strip())
    if not m:
        raise ValueError("bad time offset in seed: " + text)
    n, unit = int(m.group(1)), m.group(2)
    if unit == "h":
        return (base + n * 3600) // 60 * 60
    day = datetime.date.fromtimestamp(base) + datetime.timedelta(days=n)
    hh, mm = (int(m.group(3)), int(m.group(4))) if m.group(3) else (9, 0)
    return int(time.mktime(datetime.datetime(day.year, day.month, day.day, hh, mm).timetuple()))


def to_int(value, default=None):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


def parse_latlng(text):
    try:
        lat, lng = (float(x) for x in str(text).split(","))
        return lat, lng
    except (TypeError, ValueError):
        return None


def distance_km(a, b):
    lat1, lng1, lat2, lng2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(h))


def next_id(table):
    return max(table.keys(), default=0) + 1


def s(value):
    return "" if value is None else str(value)


# ---------------------------------------------------------------- images (PNG via zlib + struct)

def make_png(width, height, pixel):
    """pixel(x, y) -> (r, g, b)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw.extend(pixel(x, y))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b"")


PLACEHOLDER_COLOURS = {
    "customer": (0x4F, 0x86, 0xC6),
    "company": (0x5A, 0xAB, 0x33),
    "profile": (0xF7, 0x70, 0x62),
    "merchant": (0x33, 0x44, 0x55),
    "requester": (0x99, 0x66, 0xCC),
}


def placeholder_png(kind):
    bg = PLACEHOLDER_COLOURS[kind]
    size = 96

    def pixel(x, y):
        # a light round figure on the colour: head and shoulders
        head = (x - 48) ** 2 + (y - 36) ** 2 <= 18 ** 2
        body = (x - 48) ** 2 + (y - 100) ** 2 <= 42 ** 2
        return (235, 235, 235) if head or body else bg

    return make_png(size, size, pixel)


def qr_png(text):
    """A QR-like picture of the text: finder squares in three corners, modules from its hash."""
    n, scale, quiet = 29, 8, 4
    bits = []
    seed = text.encode("utf-8")
    while len(bits) < n * n:
        seed = hashlib.sha256(seed).digest()
        for byte in seed:
            bits.extend((byte >> i) & 1 for i in range(8))

    def finder(mx, my):
        for ox, oy in ((0, 0), (n - 7, 0), (0, n - 7)):
            if ox <= mx < ox + 7 and oy <= my < oy + 7:
                dx, dy = mx - ox, my - oy
                ring = max(abs(dx - 3), abs(dy - 3))
                return ring != 2
            if ox - 1 <= mx <= ox + 7 and oy - 1 <= my <= oy + 7:
                return False
        return None

    def module(mx, my):
        f = finder(mx, my)
        if f is not None:
            return f
        return bits[my * n + mx] == 1

    total = (n + 2 * quiet) * scale

    def pixel(x, y):
        mx, my = x // scale - quiet, y // scale - quiet
        if 0 <= mx < n and 0 <= my < n and module(mx, my):
            return (0, 0, 0)
        return (255, 255, 255)

    return make_png(total, total, pixel)


# ---------------------------------------------------------------- seed

def load_seed(path):
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    t0 = now()
    db = {
        "merchant": {"id": 1, "company_code": seed["merchant"]["company_code"], "name": seed["merchant"]["name"], "logo": ""},
        "sales_people": {}, "customer_statuses": {}, "company_statuses": {}, "countries": {}, "states": {},
        "types": {}, "ranks": {}, "companies": {}, "customers": {}, "appointments": {}, "kpi": {},
        "attachments": {}, "tracking": {}, "files": {}, "tokens": {}, "reset_codes": {}, "images": {},
    }
    for i, p in enumerate(seed["sales_people"], 1):
        addr = p.get("address", {})
        db["sales_people"][i] = {
            "id": i, "merchant_id": 1, "first_name": p["first_name"], "last_name": p["last_name"],
            "email": p["email"], "password": p["password"], "qr_code": p["qr_code"],
            "position_name": p.get("position_name", ""), "profile": "",
            "receive_notification": int(p.get("receive_notification", 1)),
            "daily_remind_at": int(p.get("daily_remind_at", 1)),
            "address": {k: s(addr.get(k, "")) for k in ("country_id", "state_id", "street1", "street2", "city", "postcode")},
            "device_id": "", "push_token": "", "device_name": "", "created_at": t0,
        }
    for key in ("customer_statuses", "company_statuses"):
        for i, st in enumerate(seed[key], 1):
            db[key][i] = {"id": i, "name": st["name"], "point": int(st.get("point", 0)), "created_at": t0}
    for i, c in enumerate(seed["countries"], 1):
        db["countries"][i] = {"id": i, "name": c["name"]}
    for i, st in enumerate(seed["states"], 1):
        db["states"][i] = {"id": i, "country_id": st["country"], "name": st["name"], "latlng": st.get("latlng", "0.0,0.0")}
    for i, t in enumerate(seed["appointment_types"], 1):
        db["types"][i] = {"id": i, "name": t["name"], "description": t.get("description", ""), "point": int(t["point"]), "created_at": t0}
    for i, r in enumerate(seed["ranks"], 1):
        db["ranks"][i] = {"id": i, "name": r["name"], "min_point": int(r["min_point"])}
    for i, c in enumerate(seed.get("companies", []), 1):
        db["companies"][i] = {
            "id": i, "merchant_id": 1, "sales_person_id": c.get("creator", 1), "name": c["name"],
            "status_id": c["status"], "website": c.get("website", ""), "phone": c.get("phone", ""),
            "fax": c.get("fax", ""), "email": c.get("email", ""), "note": c.get("note", ""),
            "country_id": c["country"], "state_id": c["state"], "street1": c.get("street1", ""),
            "street2": c.get("street2", ""), "city": c.get("city", ""), "postcode": c.get("postcode", ""),
            "latlng": c.get("latlng") or db["states"][c["state"]]["latlng"],
            "person_in_charge_id": c.get("person_in_charge", 0), "logo": "", "created_at": t0, "updated_at": t0,
        }
    for i, c in enumerate(seed.get("customers", []), 1):
        db["customers"][i] = {
            "id": i, "merchant_id": 1, "sales_person_id": c["sales_person"], "company_id": c.get("company", 0),
            "status_id": c["status"], "first_name": c["first_name"], "last_name": c.get("last_name", ""),
            "gender": s(c.get("gender", "0")), "email": c.get("email", ""), "hp": c.get("hp", ""),
            "dob": c.get("dob", ""), "position": c.get("position", ""), "note": c.get("note", ""),
            "profile": "", "created_at": t0, "updated_at": t0, "deleted_at": None,
        }
    for i, a in enumerate(seed.get("appointments", []), 1):
        start = parse_offset(a["start"], t0)
        db["appointments"][i] = {
            "id": i, "merchant_id": 1, "sales_person_id": a["sales_person"], "customer_id": a["customer"],
            "type_id": a["type"], "subject": a["subject"], "location": a.get("location", ""),
            "remark": a.get("remark", ""), "start": start, "end": None, "feedback": "",
            "claimed_at": None, "created_at": min(t0, start), "updated_at": t0,
        }
        if a.get("claimed"):
            claim_appointment(db, db["appointments"][i], parse_offset(a["claimed"], t0), a.get("feedback", ""), None)
    for i, r in enumerate(seed.get("tracking_requests", []), 1):
        db["tracking"][i] = {"id": i, "sales_person_id": r["sales_person"], "name": r["name"],
                             "created_at": parse_offset(r.get("created", "-0h"), t0), "status": "pending"}
    for kind in PLACEHOLDER_COLOURS:
        db["images"][kind] = placeholder_png(kind)
    return db


# ---------------------------------------------------------------- shared business logic

def claim_appointment(db, appt, end_ts, feedback, type_id):
    if type_id in db["types"]:
        appt["type_id"] = type_id
    typ = db["types"].get(appt["type_id"])
    point = typ["point"] if typ else 0
    claimed_at = end_ts if end_ts and end_ts <= now() else now()
    appt.update(end=end_ts, feedback=feedback, claimed_at=claimed_at, updated_at=now())
    kid = next_id(db["kpi"])
    db["kpi"][kid] = {
        "id": kid, "creator_id": appt["sales_person_id"], "sales_person_id": appt["sales_person_id"],
        "refer_id": appt["id"], "refer_type": "appointment", "subject": appt["subject"],
        "point": point, "created_at": claimed_at, "updated_at": claimed_at,
    }


def url(ctx, path):
    return "http://%s/%s" % (ctx["host"], path.lstrip("/"))


def image_url(ctx, stored, kind):
    return url(ctx, "files/" + urllib.parse.quote(stored)) if stored else url(ctx, "img/%s.png" % kind)


def store_upload(part, prefix):
    """Keeps an uploaded file part; returns its stored name."""
    base = os.path.basename(part["filename"].replace("\\", "/")) or "upload.jpg"
    base = re.sub(r"[^A-Za-z0-9._-]", "_", base)
    name = "%s_%d_%s" % (prefix, len(DB["files"]) + 1, base)
    DB["files"][name] = (part["data"], part["content_type"] or "application/octet-stream")
    return name


def me(ctx):
    return DB["sales_people"][ctx["sp_id"]]


def sp_name(sp):
    return (sp["first_name"] + " " + sp["last_name"]).strip()


def cust_name(c):
    return (c["first_name"] + " " + c["last_name"]).strip()


def my_customers(ctx):
    return [c for c in DB["customers"].values() if c["sales_person_id"] == ctx["sp_id"] and c["deleted_at"] is None]


def my_customer(ctx, cid):
    c = DB["customers"].get(to_int(cid))
    if not c or c["sales_person_id"] != ctx["sp_id"] or c["deleted_at"] is not None:
        raise ApiError(ERR_NOT_FOUND, "Customer not found")
    return c


def get_company(cid):
    c = DB["companies"].get(to_int(cid))
    if not c:
        raise ApiError(ERR_NOT_FOUND, "Company not found")
    return c


def my_appointment(ctx, aid):
    a = DB["appointments"].get(to_int(aid))
    if not a or a["sales_person_id"] != ctx["sp_id"]:
        raise ApiError(ERR_NOT_FOUND, "Appointment not found")
    return a


def my_appointments(ctx):
    return [a for a in DB["appointments"].values() if a["sales_person_id"] == ctx["sp_id"]]


def live(a):
    """An appointment whose customer still exists."""
    c = DB["customers"].get(a["customer_id"])
    return c is not None and c["deleted_at"] is None


def last_appointment(c):
    starts = [a["start"] for a in DB["appointments"].values() if a["customer_id"] == c["id"]]
    return fmt_dt(max(starts)) if starts else "-"


def status_row(st):
    return {"id": s(st["id"]), "merchant_id": "1", "name": st["name"], "point": s(st["point"]), "active": "1",
            "created_at": fmt_dt(st["created_at"]), "updated_at": fmt_dt(st["created_at"]), "deleted_at": ""}


def type_row(t):
    return {"id": s(t["id"]), "merchant_id": "1", "name": t["name"], "description": t["description"],
            "point": s(t["point"]), "active": "1", "created_at": fmt_dt(t["created_at"]),
            "updated_at": fmt_dt(t["created_at"]), "deleted_at": ""}


def customer_json(ctx, c):
    company = DB["companies"].get(c["company_id"])
    status = DB["customer_statuses"].get(c["status_id"])
    return {
        "id": s(c["id"]), "merchant_id": s(c["merchant_id"]), "merchant_company_id": s(c["company_id"]),
        "company_id": s(c["company_id"]), "sales_person_id": s(c["sales_person_id"]),
        "status_id": s(c["status_id"]), "status_name": status["name"] if status else "",
        "status": status["name"] if status else "",
        "position": c["position"], "value_position": c["position"],
        "first_name": c["first_name"], "last_name": c["last_name"],
        "name": cust_name(c), "customer_name": cust_name(c),
        "profile": image_url(ctx, c["profile"], "customer"),
        "dob": c["dob"], "gender": c["gender"], "email": c["email"], "hp": c["hp"], "note": c["note"],
        "created_at": fmt_dt(c["created_at"]), "updated_at": fmt_dt(c["updated_at"]),
        "deleted_at": fmt_dt(c["deleted_at"]),
        "company_name": company["name"] if company else "",
        "last_appointment_date": last_appointment(c), "last_appointment": last_appointment(c),
        "is_person_in_charge": "1" if company and company["person_in_charge_id"] == c["id"] else "0",
    }


def appointment_json(ctx, a):
    c = DB["customers"][a["customer_id"]]
    company = DB["companies"].get(c["company_id"])
    cstatus = DB["customer_statuses"].get(c["status_id"])
    typ = DB["types"].get(a["type_id"])
    rec = next((k for k in DB["kpi"].values() if k["refer_id"] == a["id"]), None)
    end = a["end"]
    two_days = bool(end) and fmt_date(end) != fmt_date(a["start"])
    company_name = company["name"] if company else ""
    return {
        "id": s(a["id"]), "merchant_id": s(a["merchant_id"]), "sales_person_id": s(a["sales_person_id"]),
        "customer_id": s(a["customer_id"]), "appointment_type_id": s(a["type_id"]),
        "creator_id": s(a["sales_person_id"]), "creator_type": "sales_person",
        "subject": a["subject"], "appointment_start_at": fmt_dt(a["start"]), "appointment_end_at": fmt_dt(end),
        "location": a["location"], "latlng": company["latlng"] if company else "",
        "remark": a["remark"], "feedback": a["feedback"],
        "is_claim": "1" if a["claimed_at"] else "0",
        "created_at": fmt_dt(a["created_at"]), "updated_at": fmt_dt(a["updated_at"]), "deleted_at": "",
        "customer_name": cust_name(c), "customer_email": c["email"], "customer_position": c["position"],
        "customer_profile": image_url(ctx, c["profile"], "customer"), "customer_note": c["note"],
        "customer_status": cstatus["name"] if cstatus else "", "customer_status_point": s(cstatus["point"] if cstatus else 0),
        "company_name": company_name, "customer_company_name": company_name,
        "appointment_start_at_day": day_label(a["start"]), "appointment_start_at_time": fmt_time(a["start"]),
        "appointment_type_name": typ["name"] if typ else "",
        "appointment_type_point": s(typ["point"] if typ else 0),
        "point": s(rec["point"] if rec else (typ["point"] if typ else 0)),
        "type": "2" if two_days else "1",
        "subject1": a["subject"], "subject2": a["feedback"] or a["subject"],
        "date1": time.strftime("%d", time.localtime(a["start"])), "day1": time.strftime("%a", time.localtime(a["start"])),
        "time1": fmt_time(a["start"]),
        "date2": time.strftime("%d", time.localtime(end)) if end else "",
        "day2": time.strftime("%a", time.localtime(end)) if end else "",
        "time2": fmt_time(end),
        "start_date": fmt_date(a["start"]), "end_date": fmt_date(end),
        "start_date_time": time.strftime("%H:%M", time.localtime(a["start"])),
        "end_date_time": time.strftime("%H:%M", time.localtime(end)) if end else "",
    }


def company_json(ctx, co, here=None):
    status = DB["company_statuses"].get(co["status_id"])
    state = DB["states"].get(co["state_id"])
    country = DB["countries"].get(co["country_id"])
    address = ", ".join(x for x in (co["street1"], co["street2"], (co["postcode"] + " " + co["city"]).strip(),
                                    state["name"] if state else "", country["name"] if country else "") if x.strip())
    pic = DB["customers"].get(co["person_in_charge_id"])
    if pic and pic["deleted_at"] is None and pic["company_id"] == co["id"]:
        pic_list = [{"id": s(pic["id"]), "name": cust_name(pic), "profile": image_url(ctx, pic["profile"], "customer"),
                     "position": pic["position"], "email": pic["email"], "hp": pic["hp"]}]
    else:
        pic_list = [{"id": "0", "name": "", "profile": image_url(ctx, "", "customer"), "position": "", "email": "", "hp": ""}]
    where = parse_latlng(co["latlng"])
    dist = "%.2f" % distance_km(here, where) if here and where else "-"
    return {
        "id": s(co["id"]), "merchant_id": s(co["merchant_id"]), "sales_person_id": s(co["sales_person_id"]),
        "person_in_charge_id": pic_list[0]["id"], "person_in_charge": pic_list,
        "logo": image_url(ctx, co["logo"], "company"), "name": co["name"],
        "status": status["name"] if status else "", "status_id": s(co["status_id"]),
        "latlng": co["latlng"], "address": address, "distance": dist,
        "website": co["website"], "phone": co["phone"], "fax": co["fax"], "email": co["email"], "note": co["note"],
        "street1": co["street1"], "street2": co["street2"], "city": co["city"], "postcode": co["postcode"],
        "country_id": s(co["country_id"]), "state_id": s(co["state_id"]),
        "created_at": fmt_dt(co["created_at"]), "updated_at": fmt_dt(co["updated_at"]), "deleted_at": "",
    }


def month_range(year, month):
    start = int(time.mktime(datetime.datetime(year, month, 1).timetuple()))
    last = calendar.monthrange(year, month)[1]
    end = int(time.mktime((datetime.datetime(year, month, last) + datetime.timedelta(days=1)).timetuple()))
    return start, end


def year_month(f):
    y, m = to_int(f.get("year")), to_int(f.get("month"))
    if not y or not m or not 1 <= m <= 12:
        raise ApiError(ERR_INPUT, "Please choose a month and a year")
    return y, m


def month_points(sp_id, year, month):
    lo, hi = month_range(year, month)
    return sum(k["point"] for k in DB["kpi"].values() if k["sales_person_id"] == sp_id and lo <= k["created_at"] < hi)


def required(f, *names):
    for n in names:
        if not f.get(n, "").strip():
            raise ApiError(ERR_INPUT, "The %s field is required" % n.replace("_", " "))


# ---------------------------------------------------------------- sign-in (no token)

def login(ctx, f):
    code, email = f.get("company_code", "").strip(), f.get("email", "").strip().lower()
    if code.upper() != DB["merchant"]["company_code"].upper():
        raise ApiError(ERR_SIGN_IN, "Unknown company code")
    sp = next((p for p in DB["sales_people"].values() if p["email"].lower() == email), None)
    if not sp or sp["password"] != f.get("password", ""):
        raise ApiError(ERR_SIGN_IN, "Wrong e-mail or password")
    return {"token": issue_token(sp, f)}


def qr_login(ctx, f):
    sp = next((p for p in DB["sales_people"].values() if p["qr_code"] == f.get("code", "").strip()), None)
    if not sp:
        raise ApiError(ERR_SIGN_IN, "This QR code is not a sign-in code")
    return {"token": issue_token(sp, f)}


def issue_token(sp, f):
    token = secrets.token_hex(24)
    DB["tokens"][token] = sp["id"]
    sp.update(device_id=f.get("device_id", ""), push_token=f.get("push_token", ""), device_name=f.get("device_name", ""))
    return token


def find_for_reset(f, errors):
    code, email = f.get("company_code", "").strip(), f.get("email", "").strip().lower()
    sp = next((p for p in DB["sales_people"].values() if p["email"].lower() == email), None)
    if code.upper() != DB["merchant"]["company_code"].upper() or not sp:
        raise ApiError(ERR_NOT_FOUND, "No account with this company code and e-mail", errors)
    return sp


def forgot_password(ctx, f):
    sp = find_for_reset(f, False)
    code = "%06d" % secrets.randbelow(1000000)
    DB["reset_codes"][sp["id"]] = (code, now() + RESET_CODE_SECONDS)
    print("RESET-CODE %s %s" % (sp["email"], code), flush=True)
    return {"message": "A 6-digit code has been sent to " + sp["email"]}


def check_reset_code(f):
    sp = find_for_reset(f, True)
    code, until = DB["reset_codes"].get(sp["id"], (None, 0))
    if code is None or until < now() or f.get("code", "").strip() != code:
        raise ApiError(ERR_INPUT, "The code is wrong or has expired", True)
    return sp


def verify_reset_code(ctx, f):
    check_reset_code(f)
    return {"message": "Code verified"}


def reset_password(ctx, f):
    sp = check_reset_code(f)
    new = f.get("new_password", "")
    if len(new) < 6:
        raise ApiError(ERR_INPUT, "The new password must be at least 6 characters", True)
    sp["password"] = new
    del DB["reset_codes"][sp["id"]]
    for t in [t for t, sid in DB["tokens"].items() if sid == sp["id"]]:
        del DB["tokens"][t]
    return {"message": "Password has been reset"}


# ---------------------------------------------------------------- main screen

def logout(ctx, f):
    DB["tokens"].pop(ctx["token"], None)
    return {"message": "Logged out"}


def left_menu(ctx, f):
    sp = me(ctx)
    t = now()
    incoming = [a for a in my_appointments(ctx) if not a["claimed_at"] and a["start"] >= t and live(a)]
    pending = any(r["sales_person_id"] == sp["id"] and r["status"] == "pending" for r in DB["tracking"].values())
    return {"sales_person_name": sp_name(sp), "merchant_name": DB["merchant"]["name"],
            "merchant_logo": image_url(ctx, DB["merchant"]["logo"], "merchant"),
            "incoming_appointments": str(len(incoming)), "track_request": "1" if pending else "0"}


def company_statuses(ctx, f):
    return {"company_statuses": [status_row(x) for x in DB["company_statuses"].values()]}


def customer_statuses(ctx, f):
    return {"customer_statuses": [status_row(x) for x in DB["customer_statuses"].values()]}


def appointment_types(ctx, f):
    return {"appointment_types": [type_row(t) for t in DB["types"].values()]}


# ---------------------------------------------------------------- customers

def customers_list(ctx, f, page):
    status = to_int(f.get("status_id"), 0)
    key = f.get("search_key", "").strip().lower()
    rows = [c for c in my_customers(ctx)
            if (not status or c["status_id"] == status) and (not key or key in cust_name(c).lower())]
    rows.sort(key=lambda c: cust_name(c).lower())
    page = max(1, to_int(page, 1))
    rows = rows[(page - 1) * LIST_PAGE_SIZE: page * LIST_PAGE_SIZE]
    return {"customers": [customer_json(ctx, c) for c in rows]}


def customers_search(ctx, f):
    key = f.get("search_key", "").strip().lower()
    rows = []
    for c in my_customers(ctx):
        j = customer_json(ctx, c)
        if not key or any(key in x.lower() for x in (j["name"], j["company_name"], c["email"], c["hp"])):
            rows.append(j)
    rows.sort(key=lambda j: j["name"].lower())
    return rows


def customer_fields(f, c):
    """Applies the customer form (create or update); the fields that are sent are checked."""
    if "company_id" in f:
        cid = to_int(f["company_id"], 0)
        if cid and cid not in DB["companies"]:
            raise ApiError(ERR_INPUT, "Unknown company")
        c["company_id"] = cid
    if "status_id" in f:
        sid = to_int(f["status_id"])
        if sid not in DB["customer_statuses"]:
            raise ApiError(ERR_INPUT, "Please choose a status")
        c["status_id"] = sid
    if "gender" in f:
        c["gender"] = f["gender"].strip() if f["gender"].strip() in ("0", "1", "2") else "0"
    for k in ("first_name", "last_name", "email", "hp", "dob", "position"):
        if k in f:
            c[k] = f[k]
    if not c["first_name"].strip():
        raise ApiError(ERR_INPUT, "The first name field is required")
    if c["email"].strip() and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", c["email"].strip()):
        raise ApiError(ERR_INPUT, "The email must be a valid email address")


def customer_create(ctx, f):
    t = now()
    c = {"id": next_id(DB["customers"]), "merchant_id": 1, "sales_person_id": ctx["sp_id"], "company_id": 0,
         "status_id": None, "first_name": "", "last_name": "", "gender": "0", "email": "", "hp": "", "dob": "",
         "position": "", "note": "", "profile": "", "created_at": t, "updated_at": t, "deleted_at": None}
    if "status_id" not in f:
        raise ApiError(ERR_INPUT, "Please choose a status")
    customer_fields(f, c)
    if "profile" in ctx["files"]:
        c["profile"] = store_upload(ctx["files"]["profile"], "customer")
    DB["customers"][c["id"]] = c
    return {"customer": customer_json(ctx, c)}


def customer_update(ctx, f, cid):
    c = my_customer(ctx, cid)
    changed = dict(c)
    customer_fields(f, changed)
    c.update(changed, updated_at=now())
    if "profile" in ctx["files"]:
        c["profile"] = store_upload(ctx["files"]["profile"], "customer")
    return {"customer": customer_json(ctx, c)}


def customer_details(ctx, f, cid):
    c = my_customer(ctx, cid)
    j = customer_json(ctx, c)
    j["total_appointments"] = sum(1 for a in DB["appointments"].values() if a["customer_id"] == c["id"])
    j["total_attachments"] = sum(1 for x in DB["attachments"].values() if x["owner_id"] == c["id"])
    return j


def customer_appointments(ctx, f, cid):
    c = my_customer(ctx, cid)
    rows = sorted((a for a in DB["appointments"].values() if a["customer_id"] == c["id"]), key=lambda a: -a["start"])
    return {"appointments": [appointment_json(ctx, a) for a in rows]}


def customer_delete(ctx, f, cid):
    c = my_customer(ctx, cid)
    c["deleted_at"] = now()
    for co in DB["companies"].values():
        if co["person_in_charge_id"] == c["id"]:
            co["person_in_charge_id"] = 0
    return {"message": "Customer deleted"}


def note_update(ctx, f, cid):
    c = my_customer(ctx, cid)
    c["note"] = f.get("note", "")
    c["updated_at"] = now()
    return {"note": c["note"]}


def attachment_row(ctx, x):
    return {"id": s(x["id"]), "merchant_id": "1", "owner_id": s(x["owner_id"]), "owner_type": "customer",
            "name": x["name"], "file": x["file"], "created_at": fmt_dt(x["created_at"]),
            "updated_at": fmt_dt(x["created_at"]), "deleted_at": "",
            "url": url(ctx, "files/" + urllib.parse.quote(x["file"]))}


def attachments(ctx, f, cid):
    c = my_customer(ctx, cid)
    rows = [x for x in DB["attachments"].values() if x["owner_id"] == c["id"]]
    return [attachment_row(ctx, x) for x in sorted(rows, key=lambda x: -x["id"])]


def attachment_upload(ctx, f, cid):
    c = my_customer(ctx, cid)
    part = ctx["files"].get("attachment")
    if not part or not part["data"]:
        raise ApiError(ERR_INPUT, "Please choose a file to upload")
    stored = store_upload(part, "attachment")
    aid = next_id(DB["attachments"])
    DB["attachments"][aid] = {"id": aid, "owner_id": c["id"], "name": os.path.basename(part["filename"].replace("\\", "/")),
                              "file": stored, "created_at": now()}
    return {"attachment": attachment_row(ctx, DB["attachments"][aid])}


# ---------------------------------------------------------------- appointments

def new_appointment(ctx, f):
    required(f, "subject", "location")
    c = my_customer(ctx, f.get("customer_id"))
    tid = to_int(f.get("appointment_type_id"))
    if tid not in DB["types"]:
        raise ApiError(ERR_INPUT, "Please choose an appointment type")
    start = to_int(f.get("start_date_time"))
    if start is None:
        raise ApiError(ERR_INPUT, "Please choose the date and time")
    t = now()
    aid = next_id(DB["appointments"])
    DB["appointments"][aid] = {"id": aid, "merchant_id": 1, "sales_person_id": ctx["sp_id"], "customer_id": c["id"],
                               "type_id": tid, "subject": f["subject"], "location": f["location"],
                               "remark": f.get("remark", ""), "start": start, "end": None, "feedback": "",
                               "claimed_at": None, "created_at": t, "updated_at": t}
    return []


def appointment_update(ctx, f, aid):
    a = my_appointment(ctx, aid)
    required(f, "subject", "location")
    a.update(subject=f["subject"], location=f["location"], remark=f.get("remark", a["remark"]), updated_at=now())
    return {"appointment": appointment_json(ctx, a)}


def delete_appointment(ctx, f):
    a = my_appointment(ctx, f.get("id"))
    del DB["appointments"][a["id"]]
    for k in [k for k, r in DB["kpi"].items() if r["refer_id"] == a["id"]]:
        del DB["kpi"][k]
    return {"message": "Appointment deleted"}


def claim(ctx, f):
    a = my_appointment(ctx, f.get("appointment_id"))
    if a["claimed_at"]:
        raise ApiError(ERR_INPUT, "This appointment has already been claimed")
    end = to_int(f.get("end_date_time"))
    if end is None:
        raise ApiError(ERR_INPUT, "Please choose the end time")
    claim_appointment(DB, a, end, f.get("feedback", ""), to_int(f.get("appointment_type_id")))
    rec = next(k for k in DB["kpi"].values() if k["refer_id"] == a["id"])
    return {"point": s(rec["point"])}


def incoming_appointments(ctx, f):
    t = now()
    today = datetime.date.today()
    kind = f.get("filter_type", "4").strip()
    if kind == "1":
        last = today
    elif kind == "2":
        last = today + datetime.timedelta(days=6 - today.weekday())
    elif kind == "3":
        last = datetime.date(today.year, today.month, calendar.monthrange(today.year, today.month)[1])
    else:
        last = None
    until = int(time.mktime((last + datetime.timedelta(days=1)).timetuple())) if last else None
    mine = [a for a in my_appointments(ctx) if live(a)]
    incoming = sorted((a for a in mine if not a["claimed_at"] and a["start"] >= t and (until is None or a["start"] < until)),
                      key=lambda a: a["start"])
    return {
        "total_appointments": len(incoming),
        "total_pending_appointments": sum(1 for a in mine if not a["claimed_at"] and a["start"] < t),
        "total_archive_appointments": sum(1 for a in my_appointments(ctx) if a["claimed_at"]),
        "appointments": [appointment_json(ctx, a) for a in incoming],
        "customers": [customer_json(ctx, c) for c in sorted(my_customers(ctx), key=lambda c: cust_name(c).lower())],
    }


def pending_appointments(ctx, f):
    t = now()
    rows = sorted((a for a in my_appointments(ctx) if not a["claimed_at"] and a["start"] < t and live(a)),
                  key=lambda a: -a["start"])
    return {"pending_appointments": [appointment_json(ctx, a) for a in rows],
            "appointment_types": [type_row(x) for x in DB["types"].values()]}


def archive_appointments(ctx, f, page):
    year, month = year_month(f)
    lo, hi = month_range(year, month)
    cid = to_int(f.get("customer_id"), 0)
    tid = to_int(f.get("appointment_type_id"), 0)
    key = f.get("search", "").strip().lower()
    rows = []
    for a in my_appointments(ctx):
        if not a["claimed_at"] or not lo <= a["start"] < hi:
            continue
        if (cid and a["customer_id"] != cid) or (tid and a["type_id"] != tid):
            continue
        j = appointment_json(ctx, a)
        if key and not any(key in j[k].lower() for k in ("subject", "customer_name", "location", "remark", "feedback", "company_name")):
            continue
        rows.append((a["start"], j))
    rows.sort(key=lambda r: -r[0])
    page = max(1, to_int(page, 1))
    shown = [j for _, j in rows[(page - 1) * ARCHIVE_PAGE_SIZE: page * ARCHIVE_PAGE_SIZE]]
    return {"appointments": shown,
            "customers": [{"id": s(c["id"]), "name": cust_name(c)} for c in sorted(my_customers(ctx), key=lambda c: cust_name(c).lower())],
            "appointment_types": [type_row(x) for x in DB["types"].values()]}


# ---------------------------------------------------------------- companies

def companies_list(ctx, f, page):
    key = f.get("search_key", "").strip().lower()
    status = to_int(f.get("status_id"), 0)
    within = to_int(f.get("distance"), 0)
    here = parse_latlng(f.get("latlng", ""))
    rows = []
    for co in DB["companies"].values():
        if key and key not in co["name"].lower():
            continue
        if status and co["status_id"] != status:
            continue
        j = company_json(ctx, co, here)
        if within and here and (j["distance"] == "-" or float(j["distance"]) > within):
            continue
        rows.append(j)
    rows.sort(key=lambda j: j["name"].lower())
    page = max(1, to_int(page, 1))
    return {"companies": rows[(page - 1) * LIST_PAGE_SIZE: page * LIST_PAGE_SIZE]}


def company_fields(f, co):
    if "status_id" in f:
        sid = to_int(f["status_id"])
        if sid not in DB["company_statuses"]:
            raise ApiError(ERR_INPUT, "Please choose a status")
        co["status_id"] = sid
    if "country_id" in f:
        cid = to_int(f["country_id"])
        if cid not in DB["countries"]:
            raise ApiError(ERR_INPUT, "Please choose a country")
        co["country_id"] = cid
    if "state_id" in f:
        sid = to_int(f["state_id"])
        if sid not in DB["states"]:
            raise ApiError(ERR_INPUT, "Please choose a state")
        if sid != co.get("state_id"):
            co["latlng"] = DB["states"][sid]["latlng"]
        co["state_id"] = sid
    if co["state_id"] and DB["states"][co["state_id"]]["country_id"] != co["country_id"]:
        raise ApiError(ERR_INPUT, "The state is not in the chosen country")
    for k in ("name", "website", "phone", "fax", "email", "note", "street1", "street2", "city", "postcode"):
        if k in f:
            co[k] = f[k]
    if not co["name"].strip():
        raise ApiError(ERR_INPUT, "The name field is required")


def company_create(ctx, f):
    for k in ("status_id", "country_id", "state_id"):
        if k not in f:
            raise ApiError(ERR_INPUT, "The %s field is required" % k.replace("_", " "))
    t = now()
    co = {"id": next_id(DB["companies"]), "merchant_id": 1, "sales_person_id": ctx["sp_id"], "name": "",
          "status_id": None, "website": "", "phone": "", "fax": "", "email": "", "note": "", "country_id": None,
          "state_id": None, "street1": "", "street2": "", "city": "", "postcode": "", "latlng": "0.0,0.0",
          "person_in_charge_id": 0, "logo": "", "created_at": t, "updated_at": t}
    company_fields(f, co)
    if "logo" in ctx["files"]:
        co["logo"] = store_upload(ctx["files"]["logo"], "logo")
    DB["companies"][co["id"]] = co
    return {"company": company_json(ctx, co)}


def company_update(ctx, f, cid):
    co = get_company(cid)
    changed = dict(co)
    company_fields(f, changed)
    co.update(changed, updated_at=now())
    if "logo" in ctx["files"]:
        co["logo"] = store_upload(ctx["files"]["logo"], "logo")
    return {"company": company_json(ctx, co)}


def company_customers(ctx, f, cid):
    co = get_company(cid)
    rows = [c for c in my_customers(ctx) if c["company_id"] == co["id"]]
    rows.sort(key=lambda c: cust_name(c).lower())
    return [customer_json(ctx, c) for c in rows]


def company_add_customer(ctx, f, cid):
    co = get_company(cid)
    c = my_customer(ctx, f.get("customer_id"))
    c["company_id"] = co["id"]
    c["updated_at"] = now()
    return {"message": "Customer added"}


def company_remove_customer(ctx, f, cid):
    co = get_company(cid)
    c = my_customer(ctx, f.get("customer_id"))
    if c["company_id"] != co["id"]:
        raise ApiError(ERR_INPUT, "This customer is not in this company")
    c["company_id"] = 0
    c["updated_at"] = now()
    if co["person_in_charge_id"] == c["id"]:
        co["person_in_charge_id"] = 0
    return {"message": "Customer removed"}


def company_set_person_in_charge(ctx, f, cid):
    co = get_company(cid)
    c = my_customer(ctx, f.get("customer_id"))
    if c["company_id"] != co["id"]:
        raise ApiError(ERR_INPUT, "This customer is not in this company")
    co["person_in_charge_id"] = c["id"]
    co["updated_at"] = now()
    return {"message": "Person in charge updated"}


def customers_without_company(ctx, f):
    rows = [c for c in my_customers(ctx) if not c["company_id"]]
    return [customer_json(ctx, c) for c in sorted(rows, key=lambda c: cust_name(c).lower())]


# ---------------------------------------------------------------- KPI

def kpi_records(ctx, f):
    year, month = year_month(f)
    lo, hi = month_range(year, month)
    rows = sorted((k for k in DB["kpi"].values() if k["sales_person_id"] == ctx["sp_id"] and lo <= k["created_at"] < hi),
                  key=lambda k: -k["created_at"])
    return [{"id": s(k["id"]), "creator_id": s(k["creator_id"]), "sales_person_id": s(k["sales_person_id"]),
             "refer_id": s(k["refer_id"]), "refer_type": k["refer_type"], "subject": k["subject"],
             "point": k["point"], "created_at": fmt_dt(k["created_at"]), "updated_at": fmt_dt(k["updated_at"]),
             "deleted_at": ""} for k in rows]


def kpi_ranking(ctx, f):
    year, month = year_month(f)
    people = sorted(DB["sales_people"].values(),
                    key=lambda p: (-month_points(p["id"], year, month), sp_name(p).lower()))
    rank = next(i for i, p in enumerate(people, 1) if p["id"] == ctx["sp_id"])
    return {"me": {"profile": image_url(ctx, me(ctx)["profile"], "profile"), "rank": str(rank),
                   "total_kpi": str(month_points(ctx["sp_id"], year, month))},
            "others": [{"id": s(p["id"]), "profile": image_url(ctx, p["profile"], "profile"), "name": sp_name(p),
                        "total_kpi": str(month_points(p["id"], year, month)), "position_name": p["position_name"]}
                       for p in people]}


def ranks(ctx, f):
    today = datetime.date.today()
    points = month_points(ctx["sp_id"], today.year, today.month)
    tiers = sorted(DB["ranks"].values(), key=lambda r: r["min_point"])
    mine = max((r for r in tiers if r["min_point"] <= points), key=lambda r: r["min_point"], default=None)
    return [{"id": s(r["id"]), "name": r["name"], "min_point": str(r["min_point"]),
             "color": "1" if mine is r else "0", "star": "1" if r["min_point"] <= points else "0"} for r in tiers]


# ---------------------------------------------------------------- settings

def sales_person_json(ctx, sp):
    return {"id": s(sp["id"]), "name": sp_name(sp), "first_name": sp["first_name"], "last_name": sp["last_name"],
            "email": sp["email"], "profile": image_url(ctx, sp["profile"], "profile"),
            "position_name": sp["position_name"], "receive_notification": sp["receive_notification"],
            "daily_remind_at": sp["daily_remind_at"]}


def settings(ctx, f):
    return {"sales_person": sales_person_json(ctx, me(ctx))}


def settings_update(ctx, f):
    sp = me(ctx)
    for k in ("receive_notification", "daily_remind_at"):
        v = to_int(f.get(k))
        if v is not None:
            sp[k] = 1 if v else 0
    return {"sales_person": sales_person_json(ctx, sp)}


def change_password(ctx, f):
    sp = me(ctx)
    if f.get("old_password", "") != sp["password"]:
        raise ApiError(ERR_INPUT, "The old password is wrong")
    if len(f.get("new_password", "")) < 6:
        raise ApiError(ERR_INPUT, "The new password must be at least 6 characters")
    sp["password"] = f["new_password"]
    return {"message": "Password changed"}


def profile_update(ctx, f):
    sp = me(ctx)
    for k in ("first_name", "last_name"):
        if k in f:
            if not f[k].strip():
                raise ApiError(ERR_INPUT, "The %s field is required" % k.replace("_", " "))
            sp[k] = f[k]
    if "profile" in ctx["files"]:
        sp["profile"] = store_upload(ctx["files"]["profile"], "profile")
    return {"sales_person": sales_person_json(ctx, sp)}


def address(ctx, f):
    return {"address": dict(me(ctx)["address"]),
            "countries": [{"id": s(c["id"]), "name": c["name"]} for c in DB["countries"].values()],
            "states": [{"id": s(st["id"]), "name": st["name"]} for st in DB["states"].values()]}


def address_update(ctx, f):
    if to_int(f.get("country_id")) not in DB["countries"]:
        raise ApiError(ERR_INPUT, "Please choose a country")
    if to_int(f.get("state_id")) not in DB["states"]:
        raise ApiError(ERR_INPUT, "Please choose a state")
    me(ctx)["address"] = {k: f.get(k, "") for k in ("country_id", "state_id", "street1", "street2", "city", "postcode")}
    return {"address": dict(me(ctx)["address"])}


def name_card(ctx, f):
    sp = me(ctx)
    link = url(ctx, "card/%d" % sp["id"])
    return {"url": url(ctx, "qr/%d.png" % sp["id"]), "link": link,
            "share_wordings": "%s, %s at %s. My name card: %s" % (sp_name(sp), sp["position_name"], DB["merchant"]["name"], link)}


def tracking_requests(ctx, f):
    rows = sorted((r for r in DB["tracking"].values() if r["sales_person_id"] == ctx["sp_id"] and r["status"] == "pending"),
                  key=lambda r: -r["created_at"])
    return {"tracking_requests": [{"id": s(r["id"]), "name": r["name"], "profile": url(ctx, "img/requester.png"),
                                   "created_at": fmt_dt(r["created_at"])} for r in rows]}


def tracking_decline(ctx, f):
    r = DB["tracking"].get(to_int(f.get("id")))
    if not r or r["sales_person_id"] != ctx["sp_id"] or r["status"] != "pending":
        raise ApiError(ERR_NOT_FOUND, "Tracking request not found")
    r["status"] = "declined"
    return {"message": "Tracking request declined"}


# ---------------------------------------------------------------- dispatch table: (path pattern, handler, needs token)

ROUTES = [(re.compile("^" + p + "$"), h, auth) for p, h, auth in [
    (r"sales_person/login", login, False),
    (r"sales_person/qr-login", qr_login, False),
    (r"sales_person/forgot-password", forgot_password, False),
    (r"sales_person/verify-forgot-password-token", verify_reset_code, False),
    (r"sales_person/reset-password", reset_password, False),
    (r"sales_person/logout", logout, True),
    (r"sales_person/left-menu", left_menu, True),
    (r"company/statuses", company_statuses, True),
    (r"customer/statuses", customer_statuses, True),
    (r"sales_person/new-appointment-details", appointment_types, True),
    (r"sales_person/customers/search", customers_search, True),
    (r"sales_person/customers/(\d+)", customers_list, True),
    (r"sales_person/new-appointment", new_appointment, True),
    (r"sales_person/companies/(\d+)", companies_list, True),
    (r"customer/create", customer_create, True),
    (r"customer/(\d+)/update", customer_update, True),
    (r"sales_person/customer/(\d+)/details", customer_details, True),
    (r"sales_person/customer/(\d+)/appointments", customer_appointments, True),
    (r"sales_person/customer/(\d+)/delete", customer_delete, True),
    (r"sales_person/claim-appointment", claim, True),
    (r"sales_person/delete-appointment", delete_appointment, True),
    (r"customer/(\d+)/note/update", note_update, True),
    (r"customer/(\d+)/attachments", attachments, True),
    (r"customer/(\d+)/attachment/upload", attachment_upload, True),
    (r"company/create", company_create, True),
    (r"company/(\d+)/update", company_update, True),
    (r"company/(\d+)/customers", company_customers, True),
    (r"company/(\d+)/add_customer", company_add_customer, True),
    (r"company/(\d+)/remove_customer", company_remove_customer, True),
    (r"company/(\d+)/set_pers?on_in_charge", company_set_person_in_charge, True),
    (r"customers/without_company", customers_without_company, True),
    (r"sales_person/incoming-appointments", incoming_appointments, True),
    (r"sales_person/pending-appointments", pending_appointments, True),
    (r"sales_person/appointment/(\d+)/update", appointment_update, True),
    (r"sales_person/archive-appointments/(\d+)", archive_appointments, True),
    (r"sales_person/kpi-records", kpi_records, True),
    (r"kpi-ranking", kpi_ranking, True),
    (r"ranks", ranks, True),
    (r"sales_person/settings", settings, True),
    (r"sales_person/settings/update", settings_update, True),
    (r"sales_person/change_password", change_password, True),
    (r"sales_person/profile/update", profile_update, True),
    (r"sales_person/address", address, True),
    (r"sales_person/address/update", address_update, True),
    (r"sales_person/name_card/qr_code", name_card, True),
    (r"sales_person/tracking-requests", tracking_requests, True),
    (r"sales_person/tracking-request/decline", tracking_decline, True),
]]


def call_api(path, fields, files, host):
    for pattern, handler, auth in ROUTES:
        m = pattern.match(path)
        if not m:
            continue
        ctx = {"host": host, "files": files, "token": fields.get("token", ""), "sp_id": None}
        if auth:
            ctx["sp_id"] = DB["tokens"].get(ctx["token"])
            if ctx["sp_id"] is None:
                raise ApiError(ERR_TOKEN, "Your session has ended, please sign in again")
        return handler(ctx, fields, *m.groups())
    raise ApiError(ERR_NOT_FOUND, "Unknown request: " + path)


# ---------------------------------------------------------------- HTTP

def parse_multipart(body, content_type):
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    fields, files = {}, {}
    if not m:
        return fields, files
    delimiter = b"--" + m.group(1).encode("latin-1")
    for chunk in body.split(delimiter)[1:]:
        if chunk.startswith(b"--"):
            break
        chunk = chunk[2:] if chunk.startswith(b"\r\n") else chunk
        head, _, data = chunk.partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        headers = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            k, _, v = line.partition(":")
            headers[k.strip().lower()] = v.strip()
        disposition = headers.get("content-disposition", "")
        name = re.search(r'(?:^|;)\s*name="((?:[^"\\]|\\.)*)"', disposition)
        filename = re.search(r'filename="((?:[^"\\]|\\.)*)"', disposition)
        if not name:
            continue
        key = urllib.parse.unquote(name.group(1))
        if filename is not None:
            files[key] = {"filename": urllib.parse.unquote(filename.group(1)), "data": data,
                          "content_type": headers.get("content-type", "")}
        else:
            fields[key] = data.decode("utf-8", "replace")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    server_version = "SalesAssistantStub/1.0"

    def host(self):
        return self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(out)
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.read_body()
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        content_type = self.headers.get("Content-Type", "")
        if content_type.lower().startswith("multipart/"):
            fields, files = parse_multipart(body, content_type)
        else:
            fields = {k: v[0] for k, v in urllib.parse.parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
            files = {}
        with LOCK:
            try:
                if not path.startswith("/api/"):
                    raise ApiError(ERR_NOT_FOUND, "Unknown request: " + path)
                reply = {"status": 1, "data": call_api(path[len("/api/"):], fields, files, self.host())}
            except ApiError as e:
                data = {"error_code": e.code, "message": e.message}
                if e.errors:
                    data["errors"] = [e.message]
                reply = {"status": 0, "data": data}
            except Exception as e:  # still an answer the app can read
                self.log_error("error in %s: %r", path, e)
                reply = {"status": 0, "data": {"error_code": ERR_GENERAL, "message": "Server error"}}
        self.send(json.dumps(reply).encode("utf-8"), "application/json")

    def do_GET(self):
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        with LOCK:
            m = re.fullmatch(r"/files/(.+)", path)
            if m and m.group(1) in DB["files"]:
                data, ctype = DB["files"][m.group(1)]
                return self.send(data, ctype)
            m = re.fullmatch(r"/img/(\w+)\.png", path)
            if m and m.group(1) in DB["images"]:
                return self.send(DB["images"][m.group(1)], "image/png")
            m = re.fullmatch(r"/qr/(\d+)\.png", path)
            if m and int(m.group(1)) in DB["sales_people"]:
                return self.send(qr_png("http://%s/card/%s" % (self.host(), m.group(1))), "image/png")
            m = re.fullmatch(r"/card/(\d+)", path)
            if m and int(m.group(1)) in DB["sales_people"]:
                sp = DB["sales_people"][int(m.group(1))]
                page = "<html><body><h1>%s</h1><p>%s</p><p>%s</p><p>%s</p></body></html>" % tuple(
                    x.replace("&", "&amp;").replace("<", "&lt;")
                    for x in (sp_name(sp), sp["position_name"], DB["merchant"]["name"], sp["email"]))
                return self.send(page.encode("utf-8"), "text/html; charset=utf-8")
        self.send_response(404)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


def main():
    ap = argparse.ArgumentParser(description="Stand-in backend for the sales assistant app.")
    ap.add_argument("--port", type=int, default=8080, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    args = ap.parse_args()
    DB.update(load_seed(args.seed))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
