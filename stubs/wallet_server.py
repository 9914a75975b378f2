"""Stand-in for the wallet server, not in this repo. Usage: wallet_server.py PORT PAIRING_TOKEN..."""
import datetime, json, re, secrets, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

tokens, devices, txs = set(sys.argv[2:]), {}, []  # txs: (month, sender, paise < 0 if spent)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body={}):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if self.path == "/api/device/pair":
            if body["token"] not in tokens:
                return self.reply(401)
            token = secrets.token_urlsafe(16)
            devices[token] = body.get("deviceName")
            return self.reply(200, {"deviceToken": token})
        if self.headers["X-Device-Token"] not in devices:
            return self.reply(401)
        if amount := re.search(r"(?:Tk|৳)\.?\s*([\d,]+(\.\d+)?)", body["body"]):
            paise = round(float(amount[1].replace(",", "")) * 100)
            spent = not re.search("received|পেয়েছেন", body["body"], re.I)
            txs.append((str(datetime.date.today())[:7], body["from"], -paise if spent else paise))
        self.reply(200)

    def do_GET(self):
        if self.headers["X-Device-Token"] not in devices:
            return self.reply(401)
        if self.path == "/api/device/wallet":
            recent = [{"title": t, "amountPaise": p} for _, t, p in txs[:-11:-1]]
            return self.reply(200, {"balancePaise": sum(p for *_, p in txs), "recentTransactions": recent})
        month = [p for m, _, p in txs if m == str(datetime.date.today())[:7]]
        self.reply(200, {"incomePaise": sum(p for p in month if p > 0), "expensePaise": -sum(p for p in month if p < 0)})


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
