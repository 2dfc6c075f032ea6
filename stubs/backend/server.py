"""Stand-in for the app's PHP backend, which can't be had here: serves its endpoints over TLS on 127.0.0.1:443.

Usage: server.py CERT KEY. Its data is one JSON file (env BACKEND_DB), read at each request and written after
each change, so that a run or a test can put data in first and read what the app sent. Sales are placed by the
users' own app, so here they come only from that file: {"sales": [{"admin_id", "session_id", "date", "number",
"amount"}]}.
"""
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DB = os.environ.get("BACKEND_DB", "target/backend/db.json")
lock = threading.Lock()


def load():
    if not os.path.exists(DB):
        return {}
    with open(DB) as f:
        return json.load(f)


def save(db):
    with open(DB, "w") as f:
        json.dump(db, f, indent=1)


def session_key(p):
    return "%s:%s" % (p.get("admin_id", "0"), p.get("session_id", "0"))


def error(message):
    return {"status": "error", "message": message}


def next_display_id(db, admin_id):
    ids = [u["display_id"] for u in db.get("users", []) if str(u["admin_id"]) == admin_id]
    return max(ids, default=0) + 1


def user_fields(p):
    return {"username": p["username"], "commission": int(p["commission"]), "compensation": int(p["compensation"]),
            "tut_ratio": int(p["tut_ratio"]), "number_brake": int(p["number_brake"]),
            "is_active": int(p["is_active"]), "admin_id": int(p["admin_id"])}


def get_next_user_id(db, p):
    return {"status": "success", "next_id": next_display_id(db, p.get("admin_id", "0"))}


def add_user(db, p):
    users = db.setdefault("users", [])
    if any(u["username"] == p["username"] for u in users):
        return error("Username already exists")
    user = {"id": max([u["id"] for u in users], default=0) + 1,
            "display_id": next_display_id(db, p["admin_id"]), "password": p["password"]}
    user.update(user_fields(p))
    users.append(user)
    return {"status": "success"}


def update_user(db, p):
    users = db.get("users", [])
    user = next((u for u in users if str(u["id"]) == p["id"]), None)
    if user is None:
        return error("User not found")
    if any(u["username"] == p["username"] and u is not user for u in users):
        return error("Username already exists")
    user.update(user_fields(p))
    if p["password"]:  # the app sends an empty password when it is left unchanged
        user["password"] = p["password"]
    return {"status": "success"}


def get_on_off_mode(db, p):
    return {"status": "success", "is_on_mode": db.get("on_off_mode", {}).get(session_key(p), 1)}


def save_on_off_mode(db, p):
    db.setdefault("on_off_mode", {})[session_key(p)] = int(p["is_on_mode"])
    return {"status": "success"}


def get_break_amounts(db, p):
    saved = db.get("break_amounts", {}).get(session_key(p), {})
    return {"status": "success", "global_amount": saved.get("global_amount", 0), "data": saved.get("data", {})}


def save_break_amounts(db, p):
    data = json.loads(p["data"])
    db.setdefault("break_amounts", {})[session_key(p)] = {
        "global_amount": data["global_amount"], "data": {n["number"]: n["amount"] for n in data["numbers"]}}
    return {"status": "success"}


def closed_in(db, p):
    return [c for c in db.get("closed_numbers", []) if session_key(c) == session_key(p)]


def get_closed_numbers(db, p):
    return {"status": "success", "data": [{"id": c["id"], "number": c["number"]} for c in closed_in(db, p)]}


def add_closed_number(db, p):
    if any(c["number"] == p["number"] for c in closed_in(db, p)):
        return error("Number %s is already closed" % p["number"])
    closed = db.setdefault("closed_numbers", [])
    closed.append({"id": max([c["id"] for c in closed], default=0) + 1, "number": p["number"], "date": p["date"],
                   "session_id": p["session_id"], "admin_id": p["admin_id"]})
    return {"status": "success"}


def delete_closed_number(db, p):
    closed = db.get("closed_numbers", [])
    kept = [c for c in closed if str(c["id"]) != p["id"]]
    if len(kept) == len(closed):
        return error("Closed number not found")
    db["closed_numbers"] = kept
    return {"status": "success"}


def get_admin_aggregated_numbers(db, p):
    totals = {}
    for s in db.get("sales", []):
        if session_key(s) == session_key(p) and s["date"] == p.get("date"):
            number = str(s["number"]).zfill(3)
            totals[number] = totals.get(number, 0) + s["amount"]
    return {"success": True, "data": totals}


READS = {f.__name__: f for f in (get_next_user_id, get_on_off_mode, get_break_amounts, get_closed_numbers,
                                 get_admin_aggregated_numbers)}
WRITES = {f.__name__: f for f in (add_user, update_user, save_on_off_mode, save_break_amounts, add_closed_number,
                                  delete_closed_number)}


class Handler(BaseHTTPRequestHandler):
    def handle_call(self, endpoints, params):
        url = urlparse(self.path)
        name = url.path.rsplit("/", 1)[-1].removesuffix(".php")
        if not url.path.startswith("/backend/") or name not in endpoints:
            self.send_error(404)
            return
        params.update({k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()})
        with lock:
            db = load()
            try:
                reply = endpoints[name](db, params)
            except (KeyError, ValueError) as e:
                reply = error("Bad request: %s" % e)
            if endpoints is WRITES and reply.get("status") == "success":
                save(db)
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.handle_call(READS, {})

    def do_POST(self):
        form = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        self.handle_call(WRITES, {k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("backend stand-in on https://127.0.0.1:443, data in %s" % DB, flush=True)
    server.serve_forever()
