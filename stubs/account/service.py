#!/usr/bin/env python3
"""Stand-in for the Toshibu account service (sign-in, balance, servers, profiles, payments).

A small local HTTPS server for the endpoints that AccountApi, SubscriptionAccount and
ProfileEnrollment call. Accounts, codes and sessions live in memory. A one-time code is printed
on stdout as "code <email or telegram id> <8 digits>", which is how a user of this stand-in gets
it. Payments answer unpaid: the link is made and the balance stays. The app finds it through a
setting: the JVM's hosts file maps service.example to 127.0.0.1, and the JVM's trust store holds
service.pem.

Usage: service.py [--port 443] [--balance 180]
A line "catalog down" on stdin makes the server list answer an empty 404, as a service
whose catalog is out; "catalog up" brings it back.
"""
import argparse
import json
import re
import secrets
import ssl
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = __file__.rsplit('/', 1)[0]
SERVERS = [
    ('NL', '\U0001F1F3\U0001F1F1 Нидерланды', True, 'h3-h2'),
    ('DE', '\U0001F1E9\U0001F1EA Германия', True, 'h2'),
    ('FI', '\U0001F1EB\U0001F1EE Финляндия', False, 'h3'),
]
SUBSCRIPTIONS = '/subscriptions/toshibu-connect/subscriptions/'


class State:
    def __init__(self, balance, port):
        self.lock = threading.Lock()
        self.balance = balance
        self.port = port
        self.accounts = {}   # identity -> {"id", "email", "balance", "subscription"}
        self.codes = {}      # identity -> code
        self.sessions = {}   # token -> identity
        self.catalog_down = False
        self.servers = {country: str(uuid.uuid5(uuid.NAMESPACE_DNS, country + '.service.example'))
                        for country, _, _, _ in SERVERS}

    def account(self, identity, email):
        if identity not in self.accounts:
            self.accounts[identity] = {'id': len(self.accounts) + 1, 'email': email,
                                       'balance': self.balance, 'subscription': str(uuid.uuid4())}
        return self.accounts[identity]

    def profile(self, transport):
        return {'origin': 'service.example:%d' % self.port, 'address': '127.0.0.1:%d' % self.port,
                'transport': transport, 'ech': False, 'trust': 'system',
                'token': secrets.token_urlsafe(24), 'dns': ['1.1.1.1', '1.0.0.1']}


def identity_of(body):
    if 'telegram_id' in body:
        value = body['telegram_id']
        return ('telegram:%d' % value, None) if isinstance(value, int) and value > 0 else (None, None)
    email = body.get('email')
    if isinstance(email, str) and re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s]+', email):
        return 'email:' + email.lower(), email.lower()
    return None, None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def reply(self, status, body=None, empty=False):
        data = b'' if empty else json.dumps(body if body is not None else {}).encode()
        self.send_response(status)
        if not empty:
            self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def refuse(self, status, detail, code=None):
        # A 401 goes out bodiless: the JVM's HttpsURLConnection drops the body of a 401 answer to
        # a streamed POST, and the app accepts an empty one.
        if status == 401:
            return self.reply(401, empty=True)
        body = {'detail': detail}
        if code:
            body['error'] = code
        self.reply(status, body)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        try:
            return json.loads(raw) if raw else {}
        except ValueError:
            return None

    def session(self):
        header = self.headers.get('Authorization', '')
        token = header[len('Bearer '):] if header.startswith('Bearer ') else None
        return token, STATE.sessions.get(token)

    def do_GET(self):
        self.handle_request('GET')

    def do_POST(self):
        self.handle_request('POST')

    def handle_request(self, method):
        body = self.body() if method == 'POST' else {}
        if body is None:
            return self.refuse(400, 'invalid json')
        path = self.path
        with STATE.lock:
            if path.endswith('/request-code') and method == 'POST':
                return self.request_code(path, body)
            if path in ('/auth/email/login/exchange-code', '/auth/email/register/confirm',
                        '/auth/telegram/exchange-code') and method == 'POST':
                return self.exchange(path, body)
            if path == '/enrollment/profile' and method == 'POST':
                proof = self.headers.get('Authorization', '')
                if not re.fullmatch(r'Bearer [A-Za-z0-9_-]{43}', proof):
                    return self.refuse(403, 'device proof required')
                return self.reply(200, STATE.profile('h3-h2'))
            if path.startswith(SUBSCRIPTIONS):
                return self.subscription(path[len(SUBSCRIPTIONS):], method)
            token, identity = self.session()
            if identity is None:
                return self.refuse(401, 'not signed in')
            account = STATE.accounts[identity]
            if path == '/auth/me' and method == 'GET':
                return self.reply(200, {'main_user_id': account['id'], 'balance': account['balance'],
                                        'email': account['email']})
            if path == '/auth/logout' and method == 'POST':
                del STATE.sessions[token]
                return self.reply(204, empty=True)
            if path == '/auth/payments/link' and method == 'POST':
                amount = body.get('amount')
                if not isinstance(amount, int) or amount <= 0:
                    return self.refuse(422, 'amount must be positive')
                return self.reply(200, {'payment_url': 'https://service.example/pay/%s?amount=%d'
                                                       % (uuid.uuid4(), amount)})
            if path == '/vpn/subscription-link' and method == 'GET':
                return self.reply(200, {'subscription_url': 'https://service.example/subscriptions/%s.txt'
                                                            % account['subscription']})
        self.refuse(404, 'not found')

    def request_code(self, path, body):
        identity, email = identity_of(body)
        if identity is None:
            return self.refuse(422, 'invalid identity')
        registering = path == '/auth/email/register/request-code'
        if path == '/auth/email/login/request-code' and identity not in STATE.accounts:
            return self.refuse(404, 'no such account')
        if path == '/auth/telegram/request-code' or registering or identity in STATE.accounts:
            STATE.codes[identity] = '%08d' % secrets.randbelow(10 ** 8)
            print('code %s %s' % (identity.split(':', 1)[1], STATE.codes[identity]), flush=True)
            return self.reply(200, {})
        self.refuse(404, 'not found')

    def exchange(self, path, body):
        identity, email = identity_of(body)
        code = body.get('one_time_code')
        if identity is None or not code or STATE.codes.get(identity) != code:
            return self.refuse(401, 'Неверный или просроченный код.')
        if path == '/auth/email/login/exchange-code' and identity not in STATE.accounts:
            return self.refuse(401, 'no such account')
        del STATE.codes[identity]
        STATE.account(identity, email)
        token = secrets.token_urlsafe(32)
        STATE.sessions[token] = identity
        self.reply(200, {'access_token': token, 'token_type': 'bearer'})

    def subscription(self, rest, method):
        """The subscription id in the path is the subscriber's secret; no session is sent."""
        parts = rest.split('/')
        account = next((a for a in STATE.accounts.values() if a['subscription'] == parts[0]), None)
        if account is None or len(parts) < 2 or parts[1] != 'servers':
            return self.refuse(404, 'subscription not found', 'subscription_unavailable')
        if account['balance'] <= 0:
            return self.refuse(404, 'subscription suspended', 'subscription_unavailable')
        if len(parts) == 2 and method == 'GET' and STATE.catalog_down:
            return self.reply(404, empty=True)
        if len(parts) == 2 and method == 'GET':
            return self.reply(200, [{'id': STATE.servers[country], 'name': name,
                                     'protocol': 'Toshibu-Connect', 'countryCode': country,
                                     'autoEligible': eligible}
                                    for country, name, eligible, _ in SERVERS])
        if len(parts) == 4 and parts[3] == 'profile' and method == 'POST':
            for country, _, _, transport in SERVERS:
                if STATE.servers[country] == parts[2]:
                    return self.reply(200, STATE.profile(transport))
            return self.refuse(404, 'server not found', 'server_not_found')
        self.refuse(404, 'not found')


def commands():
    for line in sys.stdin:
        if line.strip() in ('catalog down', 'catalog up'):
            with STATE.lock:
                STATE.catalog_down = line.strip() == 'catalog down'


def main():
    global STATE
    options = argparse.ArgumentParser()
    options.add_argument('--port', type=int, default=443)
    options.add_argument('--balance', type=int, default=180)
    args = options.parse_args()
    STATE = State(args.balance, args.port)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(HERE + '/service.pem', HERE + '/service.key')
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('listening %d' % args.port, flush=True)
    threading.Thread(target=commands, daemon=True).start()
    server.serve_forever()


if __name__ == '__main__':
    sys.exit(main())
