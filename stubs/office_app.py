# Stand-in for the office application (wps, et, wpp), a host program that is not on these machines.
# It is not that program: it holds a small application, its documents collection and documents, and
# speaks the library's channel so that the library's code runs against it. The scripts wps, et and wpp
# beside it start it under those names: office_app.py NAME ARGS.
#
# Command line, as KRpcClientImpl.startWps builds it:
#   -rpcclientport=PATH [common args] (-x11embed WINID HEIGHT WIDTH | -nosurface)
# It listens on a Unix socket at PATH, serves the one connection, and exits when the client goes.
import os
import select
import signal
import socket
import struct
import sys
import time
import xml.etree.ElementTree as ET

KEY = b"wps_encryptData_keyData_RpcUtils"  # KRpcConnectMgr.strKey
VT_BYREF = 0x4000
VT_ARRAY_VARIANT = 0x200C
INTEGER_TYPES = (2, 3, 10, 16, 17, 18, 19, 20, 21, 22, 23)

APPLICATION_IID = "{00020970-0000-0000-c000-000000000046}"
DOCUMENTS_IID = "{0002096c-0000-0000-c000-000000000046}"
DOCUMENT_IID = "{0002096b-0000-0000-c000-000000000046}"
EVENTS_IID = "{00020a01-0000-0000-c000-000000000046}"
DOCUMENT_CHANGE, DOCUMENT_BEFORE_CLOSE, NEW_DOCUMENT = 3, 6, 9

E_NOINTERFACE = 0x80004002
DISP_E_MEMBERNOTFOUND = 0x80020003
DISP_E_TYPEMISMATCH = 0x80020005
DISP_E_UNKNOWNNAME = 0x80020006
DISP_E_BADINDEX = 0x8002000B

DOCUMENT_NAMES = {"wps": "Document", "et": "Book", "wpp": "Presentation"}
# An event with no call pending waits until the client has been quiet this long: longer than the
# 200 ms a client may still wait (KRpcConnectMgr.waitStackReadUpdate) before it pops an answered call.
IDLE_SECONDS = 0.5


class Fault(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


class Message:
    def __init__(self, start, body):
        self.start, self.body = start, body
        self.is_response = start[0].startswith("HTTP/")


def xor(data):
    return bytes(b ^ KEY[i % len(KEY)] for i, b in enumerate(data))


class Channel:
    """One client connection: framed and XOR-encoded, or plain HTTP, as the client's first bytes tell."""

    def __init__(self, conn):
        self.conn, self.buf, self.framed = conn, b"", None

    def _fill(self):
        data = self.conn.recv(65536)
        if not data:
            raise EOFError
        self.buf += data

    def _take(self, n):
        while len(self.buf) < n:
            self._fill()
        out, self.buf = self.buf[:n], self.buf[n:]
        return out

    def idle(self, seconds):
        return not self.buf and not select.select([self.conn], [], [], seconds)[0]

    def read(self):
        while len(self.buf) < 4:
            self._fill()
        if self.framed is None:
            self.framed = self.buf[:4] != b"POST"
        if self.framed:
            length = struct.unpack("<I", self._take(4))[0]
            head, _, body = xor(self._take(length - 4)).partition(b"\r\n\r\n")
        else:
            while b"\r\n\r\n" not in self.buf:
                self._fill()
            head, _, self.buf = self.buf.partition(b"\r\n\r\n")
        lines = head.decode("utf-8").split("\r\n")
        headers = {}
        for line in lines[1:]:
            name, _, value = line.partition(":")
            headers[name.strip().lower()] = value.strip()
        if not self.framed:
            body = self._take(int(headers.get("content-length", "0")))
        return Message(lines[0].split(" ", 2), body)

    def write(self, start, headers, body):
        headers = dict(headers, **{"Content-Length": str(len(body))})
        data = (start + "\r\n" + "".join("%s: %s\r\n" % h for h in headers.items()) + "\r\n").encode() + body
        if self.framed:
            data = struct.pack("<I", len(data) + 4) + xor(data)
        self.conn.sendall(data)


class Node:
    iid = None

    def __init__(self, app, path):
        self.app, self.path = app, path
        app.nodes[path] = self

    def call(self, method, args):
        handler = getattr(self, "do_" + method.lower(), None)
        if handler is None:
            raise Fault(DISP_E_UNKNOWNNAME, "unknown name: %s" % method)
        try:
            return handler(*args)
        except TypeError:
            raise Fault(DISP_E_TYPEMISMATCH, "wrong arguments for %s" % method)

    def do_queryinterface(self, iid):
        if not isinstance(iid, str) or iid.lower() != self.iid:
            raise Fault(E_NOINTERFACE, "no such interface: %s" % iid)
        return self


class Document(Node):
    iid = DOCUMENT_IID

    def __init__(self, app, number):
        super().__init__(app, "/Documents/%d" % number)
        self.name = "%s%d" % (DOCUMENT_NAMES.get(app.name, "Document"), number)

    def do_name(self):
        return self.name

    def do_close(self):
        reply = self.app.send_event(DOCUMENT_BEFORE_CLOSE, [self, ByRef(False)])
        if reply is not None and reply[1]:
            return None
        self.app.documents.items.remove(self)
        del self.app.nodes[self.path]
        self.app.defer_event(DOCUMENT_CHANGE)
        return None


class Documents(Node):
    iid = DOCUMENTS_IID

    def __init__(self, app):
        super().__init__(app, "/Documents")
        self.items, self.added = [], 0

    def do_count(self):
        return len(self.items)

    def do_add(self):
        self.added += 1
        document = Document(self.app, self.added)
        self.items.append(document)
        self.app.send_event(NEW_DOCUMENT, [document])
        self.app.defer_event(DOCUMENT_CHANGE)
        return document

    def do_item(self, index):
        for position, document in enumerate(self.items, 1):
            if index is document or index == document.name or (type(index) is int and index == position):
                return document
        raise Fault(DISP_E_BADINDEX, "no document %s" % index)


class ByRef:
    def __init__(self, value):
        self.value = value


class Application(Node):
    iid = APPLICATION_IID

    def __init__(self, name, visible, channel):
        self.nodes, self.name, self.visible, self.channel = {}, name, visible, channel
        super().__init__(self, "/")
        self.documents = Documents(self)
        self.registered, self.deferred, self.depth, self.message_id = set(), [], 0, 0

    def do_name(self):
        return self.name

    def do_visible(self, *value):
        if not value:
            return self.visible
        if not isinstance(value[0], bool):
            raise Fault(DISP_E_TYPEMISMATCH, "Visible takes a Boolean")
        self.visible = value[0]
        return None

    def do_documents(self):
        return self.documents

    # --- variants ---
    def decode(self, variant):
        children = list(variant)
        if not children:
            return None
        value = children[0]
        vt, text = int(value.tag[2:]) & ~VT_BYREF, value.text or ""
        if vt == VT_ARRAY_VARIANT:
            return [self.decode(child) for child in value]
        if vt == 0:
            return None
        if vt == 8:
            return text
        if vt == 11:
            return text.strip() == "1"
        if vt in (4, 5):
            return float(text)
        if vt in INTEGER_TYPES:
            return int(text)
        if vt in (9, 13):
            node = self.nodes.get(text.strip().split("|")[0])
            if node is None:
                raise Fault(DISP_E_MEMBERNOTFOUND, "no object at %s" % text.strip())
            return node
        raise Fault(DISP_E_TYPEMISMATCH, "variant type %d is not taken" % vt)

    def encode(self, parent, value):
        variant = ET.SubElement(parent, "VARIANT")
        byref = isinstance(value, ByRef)
        value = value.value if byref else value
        if value is None:
            vt, text = 0, None
        elif isinstance(value, bool):
            vt, text = 11, "1" if value else "0"
        elif isinstance(value, int):
            vt, text = 3, str(value)
        elif isinstance(value, float):
            vt, text = 5, repr(value)
        elif isinstance(value, str):
            vt, text = 8, value
        elif isinstance(value, Node):
            vt, text = 9, "%s|%s" % (value.path, value.iid)
        else:
            vt, text = VT_ARRAY_VARIANT, None
        element = ET.SubElement(variant, "vt%d" % (vt | VT_BYREF if byref else vt))
        if vt == VT_ARRAY_VARIANT:
            for item in value:
                self.encode(element, item)
        element.text = text

    def arguments(self, disp_params):
        # The order KRpcVariantHelper.dispParamsToObjectArray reads: named arguments in name-list
        # order, then the unnamed ones from the highest index down.
        args, names, count, named = disp_params
        return [args[n] for n in names[:named]] + [args[i] for i in range(count - 1, named - 1, -1)]

    def dispatch_params(self, args):
        return [args, list(range(len(args))), len(args), len(args)]

    def body(self, root_name, method, params, result=None):
        root = ET.Element(root_name)
        ET.SubElement(root, "methodName").text = method
        if result is not None:
            ET.SubElement(root, "result").text = result
        container = ET.SubElement(root, "params")
        for param in params:
            self.encode(container, param)
        return ET.tostring(root, encoding="utf-8")

    # --- messages ---
    def respond(self, body, status="200 OK"):
        self.channel.write("HTTP/1.1 " + status, {"Content-Type": "text/xml"}, body)

    def serve(self, message):
        try:
            root = ET.fromstring(message.body)
            method = root.findtext("methodName")
            variants = list(root.find("params"))
        except (ET.ParseError, TypeError):
            self.respond(b"", "400 Bad Request")
            return
        try:
            if method in ("registerEvent", "unRegisterEvent"):
                key = (message.start[1], self.decode(variants[0]).lower(), self.decode(variants[1]))
                if method == "registerEvent":
                    self.registered.add(key)
                else:
                    self.registered.discard(key)
                self.respond(self.body("response", method, [], "0"))
                return
            node = self.nodes.get(message.start[1])
            if node is None:
                raise Fault(DISP_E_MEMBERNOTFOUND, "no object at %s" % message.start[1])
            args = self.arguments(self.decode(variants[5]))
            self.depth += 1
            try:
                result = node.call(method, args)
            finally:
                self.depth -= 1
            self.respond(self.body("response", method, [None, None, result, None, None], "0"))
        except Fault as fault:
            root = ET.Element("response")
            struct_element = ET.SubElement(ET.SubElement(ET.SubElement(root, "fault"), "value"), "struct")
            code = fault.code - (1 << 32) if fault.code >= (1 << 31) else fault.code
            for name, kind, value in (("faultCode", "int", str(code)), ("faultString", "string", str(fault))):
                member = ET.SubElement(struct_element, "member")
                ET.SubElement(member, "name").text = name
                ET.SubElement(ET.SubElement(member, "value"), kind).text = value
            self.respond(ET.tostring(root, encoding="utf-8"))

    def send_event(self, dispid, args):
        """Sends a registered event of the application and waits for its reply, serving any call
        that comes first. Returns the arguments as the reply left them, or None if not registered."""
        if ("/", EVENTS_IID, dispid) not in self.registered:
            return None
        self.message_id += 1
        headers = {"Content-Type": "text/xml", "socketType": "event", "requestTime": str(int(time.time())),
                   "messageID": str(self.message_id), "rpcStackCount": str(self.depth)}
        params = [dispid, EVENTS_IID, None, None, None, self.dispatch_params(args), None, None, None]
        self.channel.write("POST / HTTP/1.1", headers, self.body("request", "invoke", params))
        while True:
            message = self.channel.read()
            if not message.is_response:
                self.serve(message)
                continue
            root = ET.fromstring(message.body)
            return self.arguments(self.decode(list(root.find("params"))[1]))

    def defer_event(self, dispid):
        if ("/", EVENTS_IID, dispid) in self.registered and dispid not in self.deferred:
            self.deferred.append(dispid)

    def run(self):
        while True:
            if self.deferred and self.channel.idle(IDLE_SECONDS):
                self.send_event(self.deferred.pop(0), [])
                continue
            message = self.channel.read()
            if not message.is_response:
                self.serve(message)


def parse_command_line(argv):
    port, visible, i = None, None, 0
    while i < len(argv):
        if argv[i].startswith("-rpcclientport="):
            port = argv[i].split("=", 1)[1]
        elif argv[i] == "-x11embed":
            if len([int(number) for number in argv[i + 1:i + 4]]) != 3:
                raise ValueError("-x11embed takes WINID HEIGHT WIDTH")
            visible, i = True, i + 3
        elif argv[i] == "-nosurface":
            visible = False
        i += 1
    if not port or visible is None:
        raise ValueError("-rpcclientport=PATH and -x11embed or -nosurface are required")
    return port, visible


def main():
    name = sys.argv[1]
    try:
        port, visible = parse_command_line(sys.argv[2:])
    except ValueError as error:
        print("%s: %s" % (name, error), file=sys.stderr)
        return 2
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    server = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    server.bind(port + ".binding")
    server.listen(1)
    # The file appears under its own name only once the socket accepts.
    os.rename(port + ".binding", port)
    try:
        conn, _ = server.accept()
        server.close()
        Application(name, visible, Channel(conn)).run()
    except (EOFError, ConnectionError):
        pass
    finally:
        if os.path.exists(port):
            os.unlink(port)
    return 0


if __name__ == "__main__":
    sys.exit(main())
