#!/usr/bin/env python3
"""Stand-in for the Peele app's server, for tests and local runs.

Python 3 standard library only. The data lives in memory, loaded from
seed.json next to this file at start; every reply is computed from it.

  GET|POST /api.php?action=NAME&...  every action (Utilities.addr)
  GET      /images/NAME              images (Utilities.img_url)
  GET|POST /audio/NAME               audio (Utilities.audio_url)
  POST     /upload.php               multipart, part "pic" (Utilities.SERVER_URL)
  POST     /postImages.php           JSON {"name", "imageList": [base64...]}

Uploaded files go to a fresh temporary folder and are served from there
as well as from files/ next to this script.

Start: python3 stubs/server.py [PORT]   (default 18080, on 127.0.0.1)
"""
import base64
import json
import os
import re
import shutil
import signal
import sys
import tempfile
import threading
import traceback
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FILES_DIR = os.path.join(HERE, "files")
UPLOAD_DIR = tempfile.mkdtemp(prefix="peele-uploads-")
LOCK = threading.Lock()
DB = {}

# Quize sends tableProperty; profiles report the score under these keys.
SCORE_KEYS = {
    "hivperformance": "HIV",
    "stdperformance": "STD",
    "maternalperformance": "MARTERNAL",
    "fplanningperformance": "F_PLANNING",
    "tpregnancyperformance": "T_PREGNANCY",
    "mensturuationperformance": "MENSTRUATION",
}


def load_seed():
    with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
        DB.update(json.load(f))
    DB.pop("_comment", None)
    for m in DB["messages"]:
        m.setdefault("read", False)
        m.setdefault("seen_conv", False)   # already reported by checkNewMessage
        m.setdefault("seen_list", False)   # already reported by checkNewMessageOnList


# ---------------------------------------------------------------- helpers

def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M")


def stamp(ms):
    """The app sends times as milliseconds since 1970; store a readable date."""
    if ms and ms.isdigit():
        try:
            return datetime.fromtimestamp(int(ms) / 1000).strftime("%Y-%m-%d %H:%M")
        except (ValueError, OverflowError, OSError):
            pass
    return now()


def arg(q, name):
    return q.get(name, "").strip()


def mail(q, name):
    return arg(q, name).lower()


def need(q, *names):
    """The named parameters, or None if any is missing or empty."""
    values = [arg(q, n) for n in names]
    return values if all(values) else None


def new_id(table):
    return max([r["id"] for r in DB[table]], default=0) + 1


def find(table, ident):
    ident = (ident or "").strip()
    for row in DB[table]:
        if str(row["id"]) == ident:
            return row
    return None


def newest(table):
    return sorted(DB[table], key=lambda r: r["id"], reverse=True)


def user(email):
    email = (email or "").strip().lower()
    for u in DB["users"]:
        if u["email"] == email:
            return u
    return None


def person(email):
    """The user with this email, or a blank stand-in for someone unknown."""
    return user(email) or {"email": email, "name": email, "avatar": "", "organization": ""}


def by(table, email):
    return sum(1 for r in DB[table] if r["email"] == email)


def contains(needle, *texts):
    return any(needle in t.lower() for t in texts)


def safe_name(name):
    base = os.path.basename((name or "").replace("\\", "/").strip())
    return base if base and not base.startswith(".") else None


# ---------------------------------------------------------------- users

def login(q):
    u = user(arg(q, "email"))
    password = q.get("password", "")
    return "true" if u and password and u["password"] == password else "false"


def profile_row(u):
    row = {"EMAIL": u["email"], "PHONE": u["phone"], "SEX": u["sex"], "PREVLAGE": u["prevlage"]}
    for key in SCORE_KEYS.values():
        row[key] = str(u["scores"].get(key, 0))
    row["POSTS"] = str(by("people_posts", u["email"]))
    row["COMMENTS"] = str(by("comments", u["email"]))
    row["LIKES"] = str(by("likes", u["email"]))
    row.update(ORGANIZATION=u["organization"], NAME=u["name"], BITMAP=u["avatar"])
    return row


def fetch_public_profile(q):
    u = user(arg(q, "userEmail"))
    return {"USERS": [profile_row(u)] if u else []}


def fetch_best_quiz_performers(q):
    takers = [u for u in DB["users"] if u["scores"]]
    takers.sort(key=lambda u: sum(u["scores"].values()), reverse=True)
    return {"USERS": [profile_row(u) for u in takers]}


def update_user_performance(q):
    key = SCORE_KEYS.get(arg(q, "tableProperty"))
    u = user(arg(q, "userEmail"))
    score = arg(q, "parcentage")
    if not key or not u or not score.isdigit() or int(score) > 100:
        return "false"
    u["scores"][key] = int(score)
    return "Your score of %s%% has been saved." % score


def search_users(q):
    index = arg(q, "index").lower()
    found = [u for u in DB["users"] if index and contains(index, u["name"], u["email"])]
    return {"USERS": [{"ID": str(u["id"]), "FULL_NAME": u["name"], "USER_EMAIL": u["email"],
                       "PHONE": u["phone"], "SEX": u["sex"], "AVATOR": u["avatar"],
                       "ORGANIZATION": u["organization"]} for u in found]}


def get_admin_and_doctors(q):
    kind = arg(q, "request")
    found = [u for u in DB["users"] if kind in ("Doctor", "Admin") and u["prevlage"] == kind]
    return {"USERS": [{"BITMAP": u["avatar"], "NAME": u["name"], "EMAIL": u["email"],
                       "PHONE": u["phone"]} for u in found]}


def get_peer_educators(q):
    return {"USERS": [{"BITMAP": u["avatar"], "NAME": u["name"], "EMAIL": u["email"],
                       "PHONE": u["phone"], "PREVLAGE": u["prevlage"]}
                      for u in DB["users"] if u["prevlage"] == "peer"]}


# ---------------------------------------------------------------- topic solutions

def solution_row(s, with_id_and_topic=True):
    row = {"QUESTION": s["question"], "DESCRIPTION": s["description"]}
    for i in range(4):
        row["BITMAP%d" % (i + 1)] = s["images"][i]
    if with_id_and_topic:
        row.update(ID=str(s["id"]), TOPIC=s["topic"])
    return row


def topics_all(q):
    return {"TOPICS": [solution_row(s) for s in newest("solutions")]}


def topics(q):
    subject = arg(q, "request")
    return {"TOPICS": [solution_row(s, False) for s in newest("solutions") if s["topic"] == subject]}


def search_posts(q):
    text = arg(q, "input").lower()
    return {"TOPICS": [solution_row(s) for s in newest("solutions")
                       if text and contains(text, s["question"], s["description"], s["topic"])]}


def peer_search(q):
    sample = arg(q, "sample").lower()
    found = []
    candidates = [s["question"] for s in newest("solutions")] + [s["topic"] for s in DB["solutions"]]
    for text in candidates:
        if sample and sample in text.lower() and text not in found:
            found.append(text)
    return {"SAMPLE": [{"DATA": t} for t in found[:10]]}


def add_topic_data(q):
    values = need(q, "question", "description", "topic", "userEmail")
    if not values:
        return "false"
    question, description, topic, email = values
    DB["solutions"].append({"id": new_id("solutions"), "topic": topic, "question": question,
                            "description": description, "email": email.lower(), "date": now(),
                            "images": [arg(q, "bitmap%d" % i) for i in range(1, 5)]})
    return "true"


def update_post(q):
    s = find("solutions", arg(q, "post_id"))
    values = need(q, "question", "description")
    if not s or not values:
        return "false"
    s["question"], s["description"] = values
    return "true"


def delete_post(q):
    s = find("solutions", arg(q, "post_id"))
    if not s:
        return "false"
    DB["solutions"].remove(s)
    return "true"


# ---------------------------------------------------------------- quiz, ads, session reports

def fetch_client_quiz_questions(q):
    topic = arg(q, "topic")
    rows = []
    for item in DB["quiz"]:
        if item["topic"] != topic:
            continue
        author = person(item["email"])
        answers = [{"QUESTION": c, "STATUS": "Correct" if i == item["correct"] else "Wrong"}
                   for i, c in enumerate(item["choices"])]
        rows.append({"ID": str(item["id"]), "EMAIL": item["email"], "QUESTION": item["question"],
                     "BITMAP": author["avatar"], "ORG": author["organization"],
                     "NAME": author["name"], "DATE": item["date"],
                     "ANSWERS": json.dumps({"ANSWER": answers})})
    return {"QUESTIONS": rows}


def get_ads(q):
    return {"ADS": [{"IMAGES": a["image"], "URLS": a["url"]} for a in DB["ads"]]}


def report_session(q):
    names = ("session", "total_paticipants", "male_paticipants", "female_paticipants",
             "venue", "bitmap", "userEmail", "topic")
    values = need(q, *names)
    if not values:
        return "false"
    report = dict(zip(names, values))
    report["date"] = now()
    DB["sessions"].append(report)
    return "true"


# ---------------------------------------------------------------- questions to doctors

def get_doctor_questions(q):
    rows = []
    for dq in newest("doctor_questions"):
        asker = person(dq["email"])
        rows.append({"ID": str(dq["id"]), "TOPIC": dq["topic"], "DESCRIPTION": dq["description"],
                     "IMAGENAME": dq["image"], "NAME": asker["name"], "AUDIONAME": dq["audio"],
                     "EMAIL": dq["email"], "BITMAP": asker["avatar"]})
    return {"QUESTIONS": rows}


def ask_doctor(q):
    values = need(q, "email", "topic", "description")
    if not values or not user(values[0]):
        return "false"
    email, topic, description = values
    DB["doctor_questions"].append({"id": new_id("doctor_questions"), "email": email.lower(),
                                   "topic": topic, "description": description,
                                   "image": "", "audio": "", "date": now()})
    return "true"


def save_reply(q):
    dq = find("doctor_questions", arg(q, "post_id"))
    values = need(q, "message", "sender_email")
    if not dq or not values or not user(values[1]):
        return "false"
    DB["replies"].append({"id": new_id("replies"), "question_id": dq["id"], "message": values[0],
                          "email": values[1].lower(), "date": stamp(arg(q, "time"))})
    return "true"


def get_problem_doctor_solutions(q):
    rows = []
    for r in DB["replies"]:
        if str(r["question_id"]) == arg(q, "problemID"):
            who = person(r["email"])
            rows.append({"ID": str(r["id"]), "BUFFER": r["message"], "DATES": r["date"],
                         "EMAILS": r["email"], "BITMAP": who["avatar"],
                         "ORG": who["organization"], "NAME": who["name"]})
    return {"CONVERSATIONS": rows}


def fetch_client_frequent_questions(q):
    topic = arg(q, "topic")
    rows = []
    for dq in newest("doctor_questions"):
        if dq["topic"] != topic:
            continue
        asker = person(dq["email"])
        answers = [{"QUESTION": r["message"]} for r in DB["replies"] if r["question_id"] == dq["id"]]
        rows.append({"ID": str(dq["id"]), "BITMAP": asker["avatar"], "NAME": asker["name"],
                     "DATE": dq["date"], "EMAIL": dq["email"], "QUESTION": dq["description"],
                     "ANSWERS": json.dumps({"ANSWER": answers})})
    return {"QUESTIONS": rows}


def refer_user(q):
    values = need(q, "sender_email", "patient")
    if not values or not user(values[0]) or not user(values[1]):
        return "false"
    DB["referrals"].append({"id": new_id("referrals"), "post_id": arg(q, "post_id"),
                            "sender": values[0].lower(), "patient": values[1].lower(),
                            "topic": arg(q, "tTopic"), "description": arg(q, "tDescription"),
                            "image": arg(q, "imageName"), "audio": arg(q, "audioName"),
                            "date": stamp(arg(q, "time"))})
    return "true"


def get_user_referals(q):
    patient = mail(q, "patient")
    rows = []
    for r in newest("referrals"):
        if r["patient"] != patient:
            continue
        who, worker = person(r["patient"]), person(r["sender"])
        rows.append({"ID": str(r["id"]), "SENDER": r["sender"], "DATES": r["date"],
                     "TOPIC": r["topic"], "DESCRIPTION": r["description"], "EMAILS": r["patient"],
                     "BITMAP": who["avatar"], "ORG": who["organization"], "NAME": who["name"],
                     "HEALTH_WORKER": worker["name"], "HEALTH_WORKER_BITMAP": worker["avatar"],
                     "IMAGENAME": r["image"], "AUDIONAME": r["audio"]})
    return {"REFERALS": rows}


# ---------------------------------------------------------------- messages

def between(a, b):
    return [m for m in DB["messages"] if {m["sender"], m["recipient"]} == {a, b}]


def unread_to(me, sender=None):
    return [m for m in DB["messages"] if m["recipient"] == me and not m["read"]
            and (sender is None or m["sender"] == sender)]


def conversation_rows(messages):
    return {"CONVERSATIONS": [{"DATES": m["date"], "EMAILS": m["sender"], "BUFFER": m["text"]}
                              for m in messages]}


def send_message(q):
    values = need(q, "patient", "message", "sender_email")
    if not values or not user(values[0]) or not user(values[2]):
        return "false"
    DB["messages"].append({"id": new_id("messages"), "sender": values[2].lower(),
                           "recipient": values[0].lower(), "text": values[1],
                           "date": stamp(arg(q, "time")), "read": False,
                           "seen_conv": False, "seen_list": False})
    return "true"


def get_chats(q):
    me = mail(q, "user_email")
    last = {}
    for m in DB["messages"]:
        if me in (m["sender"], m["recipient"]):
            other = m["recipient"] if m["sender"] == me else m["sender"]
            last[other] = m
    rows = []
    for other, m in sorted(last.items(), key=lambda kv: kv[1]["id"], reverse=True):
        who = person(other)
        rows.append({"FULL_NAME": who["name"], "DATES": m["date"], "AVATOR": who["avatar"],
                     "BUFFER": m["text"], "TOTAL": str(len(unread_to(me, other))), "EMAIL": other})
    return {"CHATS": rows}


def get_conversation(q):
    me, other = mail(q, "user_email"), mail(q, "target_email")
    messages = between(me, other)
    for m in messages:
        if m["recipient"] == me:
            m["seen_conv"] = True   # now on screen: checkNewMessage must not add it again
    return conversation_rows(messages)


def check_new_message(q):
    me, other = mail(q, "user_email"), mail(q, "target_email")
    fresh = [m for m in unread_to(me, other) if not m["seen_conv"]]
    for m in fresh:
        m["seen_conv"] = True
    return conversation_rows(fresh)


def check_new_message_on_list(q):
    fresh = [m for m in unread_to(mail(q, "user_email")) if not m["seen_list"]]
    for m in fresh:
        m["seen_list"] = True
    return conversation_rows(fresh)


def count_notifications(q):
    return str(len(unread_to(mail(q, "user_email"))))


def clear_notifications(q):
    for m in unread_to(mail(q, "user_email")):
        m["read"] = True
    return "true"


# ---------------------------------------------------------------- people posts

def get_people_posts(q):
    rows = []
    for p in newest("people_posts"):
        who = person(p["email"])
        rows.append({"ID": str(p["id"]), "BITMAP": who["avatar"], "NAME": who["name"],
                     "DATE": p["date"], "EMAIL": p["email"], "SUBJECT": p["subject"],
                     "DESCRIPTION": p["description"],
                     "POST_LIKES": str(sum(1 for l in DB["likes"] if l["post_id"] == p["id"])),
                     "POST_COMMENTS": str(sum(1 for c in DB["comments"] if c["post_id"] == p["id"]))})
    return {"POSTS": rows}


def add_people_posts(q):
    values = need(q, "email", "subject", "description")
    if not values or not user(values[0]):
        return "false"
    DB["people_posts"].append({"id": new_id("people_posts"), "email": values[0].lower(),
                               "subject": values[1], "description": values[2], "date": now()})
    return "true"


def update_people_posts(q):
    p = find("people_posts", arg(q, "post_id"))
    values = need(q, "subject", "description")
    if not p or not values:
        return "false"
    p["subject"], p["description"] = values
    return "true"


def delete_people_posts(q):
    p = find("people_posts", arg(q, "post_id"))
    if not p:
        return "false"
    DB["people_posts"].remove(p)
    DB["likes"] = [l for l in DB["likes"] if l["post_id"] != p["id"]]
    DB["comments"] = [c for c in DB["comments"] if c["post_id"] != p["id"]]
    return "true"


def add_people_post_likes(q):
    p = find("people_posts", arg(q, "post_id"))
    u = user(arg(q, "email"))
    if not p or not u:
        return "false"
    like = {"post_id": p["id"], "email": u["email"]}
    if like not in DB["likes"]:   # one like per person and post
        DB["likes"].append(like)
    return "true"


def add_people_post_comments(q):
    p = find("people_posts", arg(q, "post_id"))
    u = user(arg(q, "email"))
    comment = arg(q, "comment")
    if not p or not u or not comment:
        return "false"
    DB["comments"].append({"id": new_id("comments"), "post_id": p["id"], "email": u["email"],
                           "comment": comment, "date": now()})
    return "true"


def get_people_post_comments(q):
    rows = []
    for c in DB["comments"]:
        if str(c["post_id"]) == arg(q, "post_id"):
            who = person(c["email"])
            rows.append({"POST_ID": str(c["post_id"]), "BITMAP": who["avatar"], "NAME": who["name"],
                         "DATE": c["date"], "EMAIL": c["email"], "COMMENT": c["comment"]})
    return {"COMMENTS": rows}


# ---------------------------------------------------------------- organizations, hospitals

def get_hospitals(q):
    return {"HOSPITALS": [{"HOSPITAL": h} for h in DB["hospitals"]]}


def get_organizations(q):
    return {"ORGS": [{"ID": str(o["id"]), "NAME": o["name"], "EMAIL": o["email"],
                      "PHONE1": o["phone1"], "PHONE2": o["phone2"], "WEBSITE": o["website"]}
                     for o in DB["organizations"]]}


def find_org(name):
    for o in DB["organizations"]:
        if o["name"].lower() == name.lower():
            return o
    return None


def update_organizations(q):
    """Adds the organization, or edits the one with this name. Answers `exist`
    when the email already belongs to another organization."""
    name, email = arg(q, "name"), arg(q, "email")
    if not name:
        return "false"
    org = find_org(name)
    if email and any(o is not org and o["email"].lower() == email.lower() for o in DB["organizations"]):
        return "exist"
    if org is None:
        org = {"id": new_id("organizations"), "name": name, "password": ""}
        DB["organizations"].append(org)
    org.update(email=email, phone1=arg(q, "phone1"), phone2=arg(q, "phone2"), website=arg(q, "website"))
    if arg(q, "password"):
        org["password"] = arg(q, "password")
    return "true"


def delete_organizations(q):
    org = find_org(arg(q, "name"))
    if not org:
        return "false"
    DB["organizations"].remove(org)
    return "true"


ACTIONS = {
    "login": login,
    "fetchPublicProfile": fetch_public_profile,
    "fetchBestQuizPerformers": fetch_best_quiz_performers,
    "UpdateUserPerformance": update_user_performance,
    "search_users": search_users,
    "get_admin_and_doctors": get_admin_and_doctors,
    "get_peer_educators": get_peer_educators,
    "topicsAll": topics_all,
    "topics": topics,
    "search_posts": search_posts,
    "peer_search": peer_search,
    "add_topic_data": add_topic_data,
    "update_post": update_post,
    "delete_post": delete_post,
    "fetchClientQuizQuestions": fetch_client_quiz_questions,
    "getAds": get_ads,
    "reportSession": report_session,
    "get_doctor_questions": get_doctor_questions,
    "ask_doctor": ask_doctor,
    "saveReply": save_reply,
    "GetProblemDoctorSolutions": get_problem_doctor_solutions,
    "fetchClientFrequentQuestions": fetch_client_frequent_questions,
    "referUser": refer_user,
    "getUserReferals": get_user_referals,
    "sendMessage": send_message,
    "getChats": get_chats,
    "getConversation": get_conversation,
    "checkNewMessage": check_new_message,
    "checkNewMessageOnList": check_new_message_on_list,
    "count_notifications": count_notifications,
    "ClearNotifications": clear_notifications,
    "get_people_posts": get_people_posts,
    "add_people_posts": add_people_posts,
    "update_people_posts": update_people_posts,
    "delete_people_posts": delete_people_posts,
    "add_people_post_likes": add_people_post_likes,
    "add_people_post_comments": add_people_post_comments,
    "get_people_post_comments": get_people_post_comments,
    "get_hospitals": get_hospitals,
    "get_organizations": get_organizations,
    "update_organizations": update_organizations,
    "delete_organizations": delete_organizations,
}

# The array each list action answers with; on an error it is sent empty.
LISTS = {
    "fetchPublicProfile": "USERS", "fetchBestQuizPerformers": "USERS", "search_users": "USERS",
    "get_admin_and_doctors": "USERS", "get_peer_educators": "USERS", "topicsAll": "TOPICS",
    "topics": "TOPICS", "search_posts": "TOPICS", "peer_search": "SAMPLE",
    "fetchClientQuizQuestions": "QUESTIONS", "getAds": "ADS", "get_doctor_questions": "QUESTIONS",
    "GetProblemDoctorSolutions": "CONVERSATIONS", "fetchClientFrequentQuestions": "QUESTIONS",
    "getUserReferals": "REFERALS", "getChats": "CHATS", "getConversation": "CONVERSATIONS",
    "checkNewMessage": "CONVERSATIONS", "checkNewMessageOnList": "CONVERSATIONS",
    "get_people_posts": "POSTS", "get_people_post_comments": "COMMENTS",
    "get_hospitals": "HOSPITALS", "get_organizations": "ORGS",
}


def fallback(action):
    if action == "count_notifications":
        return "0"
    if action in LISTS:
        return {LISTS[action]: []}
    return "false"


# ---------------------------------------------------------------- HTTP

def find_file(name):
    name = safe_name(name)
    for folder in (UPLOAD_DIR, FILES_DIR):
        if name and os.path.isfile(os.path.join(folder, name)):
            return os.path.join(folder, name)
    return None


def content_type(data):
    if data.startswith(b"\x89PNG"):
        return "image/png"
    if data.startswith(b"\xff\xd8"):
        return "image/jpeg"
    if data.startswith(b"RIFF"):
        return "audio/wav"
    return "application/octet-stream"


class Handler(BaseHTTPRequestHandler):
    server_version = "PeeleStub/1"

    def do_GET(self):
        self.route(b"")

    def do_POST(self):
        try:
            body = self.read_body()
        except (ValueError, OSError):
            traceback.print_exc()
            body = b""
        self.route(body)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def route(self, body):
        path = unquote(urlsplit(self.path).path)
        try:
            if path == "/api.php":
                self.api(body)
            elif path.startswith("/images/") or path.startswith("/audio/"):
                self.serve_file(path.split("/", 2)[2])
            elif path == "/upload.php" and self.command == "POST":
                self.upload(body)
            elif path == "/postImages.php" and self.command == "POST":
                self.post_images(body)
            else:
                self.send(404, "not found")
        except Exception:
            traceback.print_exc()
            self.send(400, "false")

    def api(self, body):
        q = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query, keep_blank_values=True).items()}
        if body and "urlencoded" in self.headers.get("Content-Type", ""):
            form = parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True)
            q.update({k: v[0] for k, v in form.items()})
        action = q.get("action", "")
        try:
            with LOCK:
                reply = ACTIONS[action](q) if action in ACTIONS else "false"
        except Exception:
            traceback.print_exc()
            reply = fallback(action)
        if isinstance(reply, str):
            self.send(200, reply)
        else:
            self.send(200, json.dumps(reply), "application/json; charset=utf-8")

    def serve_file(self, name):
        path = find_file(name)
        if not path:
            self.send(404, "not found")
            return
        with open(path, "rb") as f:
            data = f.read()
        self.send(200, data, content_type(data))

    def upload(self, body):
        saved = None
        match = re.search(r'boundary="?([^";]+)"?', self.headers.get("Content-Type", ""))
        if match:
            for part in body.split(b"--" + match.group(1).encode()):
                head, sep, data = part.partition(b"\r\n\r\n")
                head = head.decode("utf-8", "replace")
                filename = re.search(r'filename="([^"]*)"', head)
                if not sep or not re.search(r'\bname="pic"', head) or not filename:
                    continue
                name = safe_name(filename.group(1))
                if name:
                    with open(os.path.join(UPLOAD_DIR, name), "wb") as f:
                        f.write(data[:-2] if data.endswith(b"\r\n") else data)
                    saved = name
        self.send(200 if saved else 400, "true" if saved else "false")

    def post_images(self, body):
        request = json.loads(body.decode("utf-8"))
        name, images = safe_name(str(request.get("name", ""))), request.get("imageList")
        if not name or not isinstance(images, list) or not images:
            self.send(400, "{}", "application/json; charset=utf-8")
            return
        for i, encoded in enumerate(images):
            # Android's Base64.DEFAULT breaks lines; b64decode skips the line breaks.
            with open(os.path.join(UPLOAD_DIR, "%s_%d.JPG" % (name, i)), "wb") as f:
                f.write(base64.b64decode(encoded))
        self.send(200, "{}", "application/json; charset=utf-8")

    def send(self, code, data, ctype="text/html; charset=utf-8"):
        if isinstance(data, str):
            data = data.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Server(ThreadingHTTPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    load_seed()
    httpd = Server(("127.0.0.1", port), Handler)
    sys.stderr.write("uploads go to %s\n" % UPLOAD_DIR)
    print("serving on http://127.0.0.1:%d/" % port, flush=True)
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    try:
        httpd.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        shutil.rmtree(UPLOAD_DIR, ignore_errors=True)


if __name__ == "__main__":
    main()
