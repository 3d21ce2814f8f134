#!/usr/bin/env bash
# Debian packages the build needs (.ci/run runs this before mvn): aapt, the framework resources it links
# against, and unzip (faster AAR unpacking; android-resources.sh falls back to the JDK's jar tool without it).
set -euo pipefail
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 \
   && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
SUDO=; [ "$(id -u)" -eq 0 ] || SUDO=sudo
$SUDO apt-get update -q
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res unzip
