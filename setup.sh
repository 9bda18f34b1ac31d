#!/bin/sh
# Installs what the build needs beside Java: Maven, Debian's aapt and the Android framework
# resources that aapt compiles against. Does nothing when they are there.
set -e
if ! command -v mvn >/dev/null 2>&1 || ! command -v aapt >/dev/null 2>&1 \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y maven aapt android-framework-res
fi
