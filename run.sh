#!/bin/bash
# Starts the built game (target/cards.jad, from `mvn -B package`) in MicroEmulator on the
# handset stand-in stubs/handset/device.xml. Runs under Xvfb when there is no display.
# `./run.sh headless` runs it with org.microemu.app.Headless instead: no window, no keys.
cd "$(dirname "$0")" || exit 1
if [ ! -f target/cards.jad ] || [ ! -f target/run.classpath ]; then
  echo "target/cards.jad missing: build first with mvn -B package" >&2; exit 1
fi
main=org.microemu.app.Main
if [ "$1" = headless ]; then main=org.microemu.app.Headless; shift; fi
# MicroEmulator 2.0.4 rewrites the MIDlet's classes with an old ASM that leaves Java 8 stack maps
# wrong (VerifyError in GameState), so classes it loads from the jar are not verified.
cmd=(java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -cp "stubs:$(cat target/run.classpath)" "$main" --device handset/device.xml "$@" target/cards.jad)
if [ "$main" = org.microemu.app.Headless ]; then exec "${cmd[0]}" -Djava.awt.headless=true "${cmd[@]:1}"; fi
if [ -z "$DISPLAY" ]; then exec xvfb-run -a -s "-screen 0 640x480x24" "${cmd[@]}"; fi
exec "${cmd[@]}"
