#!/usr/bin/env bash
# Stand-in for an installed web application, which cannot be had here: it only lays out under DIR
# the folders and files that versionAE looks for, with some key files left out so the report
# names them. Usage: bash stubs/sample-install.sh DIR
set -euo pipefail
DIR="${1:?usage: sample-install.sh DIR}"
WORK="$(mktemp -d)"
trap 'rm -rf "$WORK"' EXIT

mkdir -p "$DIR/Workplace/WEB-INF/lib" "$DIR/lib2"
printf 'Implementation-Title: javaapi\nImplementation-Version: 4.0.1\n' > "$WORK/manifest.txt"
printf 'build.number=401\nbuild.date=2026-12-01\n' > "$WORK/javaapi-ver.properties"
jar cfm "$DIR/Workplace/WEB-INF/lib/javaapi.jar" "$WORK/manifest.txt" -C "$WORK" javaapi-ver.properties
printf 'bootstrap.host=localhost\nbootstrap.port=2809\n' > "$DIR/Workplace/WEB-INF/bootstrap.properties"

printf 'Implementation-Version: 1.1\n' > "$WORK/lib2.txt"
jar cfm "$DIR/lib2/soap.jar" "$WORK/lib2.txt"
jar cfm "$DIR/lib2/activation.jar" "$WORK/lib2.txt"
echo "Sample install tree written to $DIR"
