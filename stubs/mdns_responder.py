#!/usr/bin/env python3
"""Stand-in for the AirPlay receiver app's mDNS advertisement (not the receiver itself).

Listens for DNS queries on UDP 127.0.0.1:PORT and answers a PTR query for _airplay._tcp.local with
one PTR record pointing at "<NAME>._airplay._tcp.local", sent back to the asker.
Usage: mdns_responder.py NAME [PORT]   (port 0 picks a free one; the port is printed first).
Point AirPlayGuard at it with the mdns_host and mdns_port settings of the "airplay" preferences.
"""
import socket
import struct
import sys

SERVICE = '_airplay._tcp.local'


def encode(name):
    out = b''
    for label in name.split('.'):
        raw = label.encode('utf-8')
        out += bytes([len(raw)]) + raw
    return out + b'\0'


def question(packet):
    """The queried name and type of the first question, or None."""
    if len(packet) < 12 or struct.unpack('>H', packet[4:6])[0] < 1:
        return None
    labels, i = [], 12
    while i < len(packet) and packet[i]:
        n = packet[i]
        labels.append(packet[i + 1:i + 1 + n].decode('utf-8', 'replace'))
        i += 1 + n
    if i + 5 > len(packet):
        return None
    return '.'.join(labels), struct.unpack('>H', packet[i + 1:i + 3])[0]


def answer(txid, name):
    target = encode(name + '.' + SERVICE)
    header = struct.pack('>HHHHHH', txid, 0x8400, 0, 1, 0, 0)
    record = encode(SERVICE) + struct.pack('>HHIH', 12, 1, 120, len(target)) + target
    return header + record


sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 0))
print(sock.getsockname()[1], flush=True)
while True:
    data, sender = sock.recvfrom(9000)
    q = question(data)
    if q and q[0].lower() == SERVICE and q[1] in (12, 255):
        sock.sendto(answer(struct.unpack('>H', data[:2])[0], sys.argv[1]), sender)
