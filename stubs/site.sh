#!/usr/bin/env bash
# Stand-in for the game website and the Java release site: lays out DIR and serves it, files as
# they are on disk, on 127.0.0.1:PORT with python3's static file server until it is stopped.
#   DIR/launcher/  the website (rwp.site): dalnetra-launcher.jar, built from stubs/Launcher.java,
#                  and launcher.properties with that jar's url and sha256
#   DIR/jre/       the Java release site (rwp.jre): a runtime made from this JDK with jlink, packed
#                  as the release site packs it, and its .sha256.txt
# Usage: stubs/site.sh DIR PORT
set -e
dir=$1 port=$2
stubs=$(cd "$(dirname "$0")" && pwd)
rm -rf "$dir"
mkdir -p "$dir/launcher" "$dir/jre" "$dir/build"

javac -d "$dir/build/classes" "$stubs/Launcher.java"
jar --create --file "$dir/launcher/dalnetra-launcher.jar" --main-class Launcher -C "$dir/build/classes" .
sha=$(sha256sum "$dir/launcher/dalnetra-launcher.jar" | cut -d' ' -f1)
printf 'url=http://127.0.0.1:%s/launcher/dalnetra-launcher.jar\nsha256=%s\n' "$port" "$sha" \
    > "$dir/launcher/launcher.properties"

case $(uname -m) in aarch64|arm64) arch=aarch64 ;; *) arch=x64 ;; esac
file=OpenJDK21U-jre_${arch}_linux_hotspot_21.0.5_11.tar.gz
jlink --add-modules java.base,java.desktop --strip-debug --no-header-files --no-man-pages \
    --output "$dir/build/jre"
tar -czf "$dir/jre/$file" -C "$dir/build" jre
(cd "$dir/jre" && sha256sum "$file" > "$file.sha256.txt")
rm -rf "$dir/build"

exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"
