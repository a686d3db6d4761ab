# The LAN PLC stand-in's device program (see lan-plc.sh): it answers each UDP datagram on port
# 5020 with a short reply from its own address, and echoes the bytes of each TCP link on port 502.
import socket
import socketserver
import threading


class Echo(socketserver.BaseRequestHandler):
    def handle(self):
        while True:
            data = self.request.recv(4096)
            if not data:
                return
            self.request.sendall(data)


class EchoServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def discovery():
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("0.0.0.0", 5020))
    while True:
        _, peer = udp.recvfrom(2048)
        udp.sendto(b"PLC", peer)


threading.Thread(target=discovery, daemon=True).start()
EchoServer(("0.0.0.0", 502), Echo).serve_forever()
