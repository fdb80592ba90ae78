#!/usr/bin/env python3
"""Stand-in for the native Toshibu VPN core (libtoshibu.so) that NativeBridge runs as a child.

It speaks the app's side of the protocol for each mode and answers from its input; it carries no
VPN traffic (no tun packets are read). The app finds it as <nativeLibraryDir>/libtoshibu.so.
  check          stdin: a profile's launch config; exit 0 when it is complete, 1 otherwise
  eligible       stdin: {"rows":[{"id","name"}]}; prints the ids of rows that can be probed
  --enroll       stdin: {"url","trust_pem","identity"}; POSTs to url trusting only trust_pem,
                 prints "<status> <retry seconds>" and, for 200, the body
  probe.<uuid>   stdin: {"deadline","rows","stream"} then, when streaming, arrays of more rows;
                 connects to the socket and prints the ids whose address answers a TCP connect
  toshibu.<uuid> / auto.<uuid>
                 stdin: the config, then "ready" (after "offline" when offline) and commands;
                 takes the tun descriptor sent with 'B', asks protect with 'P' for each socket,
                 dials the profile's address and prints state=, transport= and ping= lines;
                 offline, wake and check_path are obeyed; it exits when stdin closes.
"""
import array
import json
import re
import socket
import ssl
import sys
import threading
import time
import urllib.error
import urllib.request
import uuid

OUT_LOCK = threading.Lock()


def say(line):
    with OUT_LOCK:
        sys.stdout.write(line + '\n')
        sys.stdout.flush()


def complete(config):
    return (isinstance(config, dict) and re.fullmatch(r'[A-Za-z0-9.-]+:[0-9]{1,5}', str(config.get('origin')))
            and config.get('transport') in ('h2', 'h3', 'h3-h2') and bool(config.get('token'))
            and (config.get('trust') != 'pem' or bool(config.get('certificate'))))


def target(config):
    host, port = (config.get('address') or config['origin']).rsplit(':', 1)
    return host.strip('[]'), int(port)


def check():
    try:
        return 0 if complete(json.loads(sys.stdin.buffer.read())) else 1
    except ValueError:
        return 1


def eligible():
    rows = json.loads(sys.stdin.buffer.read())['rows']
    for row in rows:
        try:
            if str(uuid.UUID(row['id'])) == row['id'] and row.get('name', '').strip():
                say(row['id'])
        except (ValueError, KeyError, AttributeError):
            pass
    return 0


def enroll():
    request = json.loads(sys.stdin.buffer.read())
    try:
        context = ssl.create_default_context(cadata=request['trust_pem'])
    except (ssl.SSLError, ValueError, KeyError):
        say('-2 0')
        return 0
    call = urllib.request.Request(request['url'], data=b'', method='POST', headers={
        'Authorization': 'Bearer ' + request['identity'], 'Accept': 'application/json'})
    try:
        with urllib.request.urlopen(call, context=context, timeout=15) as reply:
            status, retry, body = reply.status, reply.headers.get('Retry-After'), reply.read()
    except urllib.error.HTTPError as failure:
        status, retry, body = failure.code, failure.headers.get('Retry-After'), b''
    except urllib.error.URLError as failure:
        reason = failure.reason
        say('-2 0' if isinstance(reason, ssl.SSLError) else '-6 0' if isinstance(reason, socket.timeout)
            else '-1 0')
        return 0
    retry = int(retry) if retry and retry.isdigit() else 0
    sys.stdout.write('%d %d\n' % (status, min(retry, 86400)))
    sys.stdout.flush()
    if status == 200:
        sys.stdout.buffer.write(body)
    return 0


class Control:
    """The abstract-namespace socket back to the app: 'B' brings the tun, 'P' asks protect."""

    def __init__(self, name):
        self.socket = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
        self.socket.connect('\0' + name)
        self.lock = threading.Lock()

    def tun(self):
        data, ancillary, _, _ = self.socket.recvmsg(1, socket.CMSG_SPACE(4))
        if data != b'B':
            raise IOError('no tun')
        descriptors = array.array('i')
        for level, kind, payload in ancillary:
            if level == socket.SOL_SOCKET and kind == socket.SCM_RIGHTS:
                descriptors.frombytes(payload[:len(payload) - len(payload) % 4])
        return descriptors[0] if descriptors else -1

    def protect(self, connection):
        with self.lock:
            self.socket.sendmsg([b'P'], [(socket.SOL_SOCKET, socket.SCM_RIGHTS,
                                          array.array('i', [connection.fileno()]))])
            return self.socket.recv(1) == b'Y'


def dial(control, config, timeout):
    """A protected TCP connect to the profile's address; returns milliseconds or None."""
    connection = socket.socket(socket.AF_INET6 if ':' in target(config)[0] else socket.AF_INET)
    try:
        if not control.protect(connection):
            return None
        connection.settimeout(timeout)
        started = time.monotonic()
        connection.connect(target(config))
        return int((time.monotonic() - started) * 1000)
    except OSError:
        return None
    finally:
        connection.close()


def probe(name):
    decoder = json.JSONDecoder()
    buffer = ''
    first = None
    while first is None:
        chunk = sys.stdin.read(1)
        if not chunk:
            return 1
        buffer += chunk
        try:
            first, end = decoder.raw_decode(buffer.lstrip())
            buffer = buffer.lstrip()[end:]
        except ValueError:
            continue
    control = Control(name)
    rows = list(first['rows'])

    def more():
        rest = buffer + sys.stdin.read()
        position = 0
        while position < len(rest.strip()):
            batch, position = decoder.raw_decode(rest.strip(), position)
            rows.extend(batch)

    if first.get('stream'):
        more()
    for row in rows:
        if dial(control, row['launch'], 0.5) is not None:
            say(row['id'])
    return 0


def run(name):
    decoder = json.JSONDecoder()
    buffer = b''
    config = None
    while config is None:
        chunk = sys.stdin.buffer.read1(4096)
        if not chunk:
            return 1
        buffer += chunk
        try:
            config, end = decoder.raw_decode(buffer.decode().lstrip())
            buffer = buffer.decode().lstrip()[end:].encode()
        except (ValueError, UnicodeDecodeError):
            continue
    if 'launch' in config:
        config = config['launch']
    if not complete(config):
        say('error=profile')
        return 1
    control = Control(name)
    lines = buffer.decode().split('\n')
    pending = lines[:-1]
    partial = lines[-1]
    while 'ready' not in pending:
        chunk = sys.stdin.buffer.read1(4096)
        if not chunk:
            return 0
        text = partial + chunk.decode()
        pending += text.split('\n')[:-1]
        partial = text.split('\n')[-1]
    offline = 'offline' in pending[:pending.index('ready')]
    if control.tun() < 0:
        say('error=bridge')
        return 1
    state = {'offline': offline, 'online': False}

    def connect():
        say('state=dialing')
        ping = dial(control, config, 5)
        if ping is None:
            state['online'] = False
            say('failure=connection')
            say('state=backoff')
        else:
            state['online'] = True
            say('transport=' + ('h2' if config['transport'] == 'h2' else 'h3'))
            say('ping=%d' % ping)
            say('state=online')

    if offline:
        say('state=offline')
    else:
        connect()
    while True:
        line = sys.stdin.readline()
        if not line:
            return 0
        command = line.strip()
        if command == 'offline':
            state['offline'] = True
            say('state=offline')
        elif command == 'wake' or (command == 'check_path' and not state['offline']):
            state['offline'] = False
            connect()


def main():
    mode = sys.argv[1] if len(sys.argv) > 1 else ''
    if mode == 'check':
        return check()
    if mode == 'eligible':
        return eligible()
    if mode == '--enroll':
        return enroll()
    if mode.startswith('probe.'):
        return probe(mode)
    if mode.startswith('toshibu.') or mode.startswith('auto.'):
        return run(mode)
    return 2


if __name__ == '__main__':
    sys.exit(main())
