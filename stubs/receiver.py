#!/usr/bin/env python3
# STAND-IN for the radio receiver on a serial port: not the real device.
# It opens a pseudo-terminal and links its slave end at the path given (the
# name that PORTS lists). Commands are lines ended by CR LF: "XY?" answers
# "XY" + the value last stored under "XY"; any other "XYvalue" stores value
# under "XY" and answers nothing. Each line received is printed.
# Usage: python3 stubs/receiver.py /tmp/ttyPCR0
import os, pty, sys, tty

link = sys.argv[1]
master, slave = pty.openpty()
tty.setraw(master)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
print("receiver on " + link, flush=True)
values, buf = {}, b""
while True:
    buf += os.read(master, 1024)
    while b"\n" in buf:
        line, buf = buf.split(b"\n", 1)
        command = line.rstrip(b"\r").decode("latin-1")
        print(command, flush=True)
        if len(command) < 2:
            continue
        if command[2:] == "?":
            os.write(master, (command[:2] + values.get(command[:2], "") + "\r\n").encode("latin-1"))
        else:
            values[command[:2]] = command[2:]
