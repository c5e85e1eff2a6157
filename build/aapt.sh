#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/ (classes.jar into the classes folders, res/ kept for aapt),
# then builds R and the resource table with Debian's aapt from the app's res and each AAR's res.
set -eu
framework=$1
unpack() { # $1 folder of .aar files, $2 classes folder
	mkdir -p "$2" target/aars
	for f in "$1"/*.aar; do
		[ -e "$f" ] || continue
		d=target/aars/$(basename "$f" .aar)
		[ -d "$d" ] || unzip -qo "$f" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
	done
}
unpack target/aar-files target/classes
args=(); pkgs=()
for f in target/aar-files/*.aar; do
	d=target/aars/$(basename "$f" .aar)
	[ -d "$d/res" ] && args+=(-S "$d/res")
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	[ -n "$pkg" ] && pkgs+=("$pkg")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
	-A src/main/assets -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J target/generated-sources/r -F target/resources.ap_
unpack target/test-aar-files target/test-classes
