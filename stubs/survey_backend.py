#!/usr/bin/env python3
"""Stand-in for the survey backend, for running the library on this machine.

It serves the three calls that Backend.java makes, with the surveys in surveys.json beside it:
  POST /api/user       signs a device up and answers {"id": ...}; the same deviceId gets the same id
  GET  /api/questions  the next questions, at most count, that the user has not been given yet
  POST /api/answers    records the answers with their location, printing one line per answer
and the question images under /images/. An unknown userId gets 401 Unauthorized.
State lives in memory only. Usage: python3 stubs/survey_backend.py PORT
"""
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "surveys.json")) as f:
    SURVEYS = json.load(f)
# Every question in order, as (survey, index of the question in its survey).
QUESTIONS = [(survey, i) for survey in SURVEYS for i in range(len(survey["questions"]))]

users = {}        # deviceId -> user id
given = {}        # user id -> how many of QUESTIONS the user has been given
answers = []      # (user id, lat, lng, answer)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def request_body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")

    def user(self, query):
        """The user id named in the query, or None after answering 401."""
        user_id = query.get("userId", [None])[0]
        if user_id not in given:
            self.reply(401, "Unauthorized", "text/plain")
            return None
        return user_id

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/images/"):
            path = os.path.join(HERE, os.path.basename(url.path))
            if not os.path.isfile(path):
                return self.reply(404, "Not found", "text/plain")
            with open(path, "rb") as f:
                return self.reply(200, f.read(), "image/png")
        if url.path != "/api/questions":
            return self.reply(404, "Not found", "text/plain")
        query = parse_qs(url.query)
        user_id = self.user(query)
        if user_id is None:
            return
        start = given[user_id]
        chunk = QUESTIONS[start:start + int(query.get("count", ["10"])[0])]
        given[user_id] = start + len(chunk)
        surveys = []
        for survey, i in chunk:
            if not surveys or surveys[-1]["id"] != survey["id"]:
                surveys.append({"id": survey["id"], "name": survey["name"],
                                "length": len(survey["questions"]), "questionStart": i + 1,
                                "questions": []})
            question = dict(survey["questions"][i])
            if "image" in question:
                # Images are served by this server, at the address the client reached it by.
                question["image"] = "http://" + self.headers["Host"] + question["image"]
            surveys[-1]["questions"].append(question)
        self.reply(200, json.dumps(surveys))

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == "/api/user":
            device = self.request_body()
            device_id = device.get("deviceId")
            # A device with no id can't be recognised again, so it always gets a new user.
            user_id = users.get(device_id) if device_id else None
            if user_id is None:
                user_id = uuid.uuid4().hex[:12]
                given[user_id] = 0
                if device_id:
                    users[device_id] = user_id
            print(f"user {user_id}: device {device_id}, {device.get('email')}, "
                  f"{device.get('packageName')}", flush=True)
            return self.reply(200, json.dumps({"id": user_id}))
        if url.path == "/api/answers":
            user_id = self.user(query)
            if user_id is None:
                return
            lat, lng = float(query["lat"][0]), float(query["lng"][0])
            received = self.request_body()
            for answer in received:
                answers.append((user_id, lat, lng, answer))
                print(f"answer from {user_id} at ({lat}, {lng}): question {answer['question']}, "
                      f"index {answer['answerIndex']}, text {answer['answerText']!r}, "
                      f"range {answer['answerRangeValue']}, {answer['timeTaken']} ms", flush=True)
            return self.reply(200, json.dumps({"received": len(received)}))
        self.reply(404, "Not found", "text/plain")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"survey backend stand-in on 127.0.0.1:{port}", flush=True)
    server.serve_forever()
