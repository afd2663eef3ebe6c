#!/usr/bin/env python3
# Stand-in for the project's TTS server and Whisper server, for local runs of
# the example only (the unit tests use MockWebServer, not this script).
#
#   POST /tts        JSON {"message": "<text>"} -> runs `espeak-ng -v ko -w <file.wav> <text>`
#                    and replies {"result":"SUCCESS","link":"http://host:port/wav/<name>.wav",
#                    "message":"<text>"}; 400 if message is blank, 500 if espeak-ng fails.
#   GET  /wav/<name>.wav  serves a WAV made by /tts (404 when unknown).
#   POST /whisper    multipart/form-data with part "speech" = raw 16-bit LE mono PCM at 16 kHz.
#                    Not a real recognizer: replies {"transcription": "<N.N>초 음성|무음"},
#                    i.e. the length in seconds and whether the peak sample exceeds 1000.
#   anything else    404.
#
# Start: python3 stubs/servers/stub_servers.py --port 8765   (stdlib only; Ctrl-C stops it)
import argparse
import json
import os
import re
import shutil
import subprocess
import sys
import tempfile
import uuid
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

WAV_DIR = tempfile.mkdtemp(prefix="stub_tts_")
WAV_NAME = re.compile(r"^/wav/([0-9a-f]{32}\.wav)$")


def parse_multipart(body, content_type):
    """Return {part name: bytes} for a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        return {}
    delim = b"--" + m.group(1).encode("latin-1")
    parts = {}
    for chunk in body.split(delim)[1:]:
        if chunk.startswith(b"--"):
            break
        head, sep, data = chunk.partition(b"\r\n\r\n")
        if not sep:
            continue
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            parts[name.group(1).decode("utf-8", "replace")] = data[:-2] if data.endswith(b"\r\n") else data
    return parts


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="text/plain; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply_json(self, obj):
        self.reply(200, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        m = WAV_NAME.match(self.path)
        path = os.path.join(WAV_DIR, m.group(1)) if m else None
        if not path or not os.path.isfile(path):
            return self.reply(404, "not found")
        with open(path, "rb") as f:
            self.reply(200, f.read(), "audio/wav")

    def do_POST(self):
        if self.path == "/tts":
            return self.tts()
        if self.path == "/whisper":
            return self.whisper()
        self.read_body()
        self.reply(404, "not found")

    def tts(self):
        try:
            text = json.loads(self.read_body().decode("utf-8") or "{}").get("message")
        except (ValueError, AttributeError):
            return self.reply(400, "body is not a JSON object")
        if not isinstance(text, str) or not text.strip():
            return self.reply(400, "message is empty")
        name = uuid.uuid4().hex + ".wav"
        try:
            subprocess.run(["espeak-ng", "-v", "ko", "-w", os.path.join(WAV_DIR, name), text],
                           check=True, capture_output=True, timeout=60)
        except (OSError, subprocess.SubprocessError) as e:
            return self.reply(500, "espeak-ng failed: %s" % e)
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        self.reply_json({"result": "SUCCESS", "link": "http://%s/wav/%s" % (host, name), "message": text})

    def whisper(self):
        speech = parse_multipart(self.read_body(), self.headers.get("Content-Type")).get("speech")
        if speech is None:
            return self.reply(400, 'no multipart part named "speech"')
        samples = array("h", speech[: len(speech) // 2 * 2])
        if sys.byteorder == "big":
            samples.byteswap()
        peak = max((abs(s) for s in samples), default=0)
        kind = "음성" if peak > 1000 else "무음"
        self.reply_json({"transcription": "%.1f초 %s" % (len(samples) / 16000, kind)})

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


def main():
    ap = argparse.ArgumentParser(description="Stub TTS + Whisper servers for local runs.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8765)
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("stub servers on http://%s:%d (wav files in %s)" % (args.host, args.port, WAV_DIR), file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(WAV_DIR, ignore_errors=True)


if __name__ == "__main__":
    main()
