#!/usr/bin/env bash
# Makes the test inputs of the symbol-table tool from t.c (with DWARF 4) and h.c (without debug
# info): t_x86_64 (a thin linked Mach-O, symtab only), h_x86_64.o (an object with one symbol) and
# t.dSYM (a dSYM bundle whose DWARF file is fat: x86_64 and arm64). Needs Debian's clang-14,
# lld-14 and llvm-14.
set -euo pipefail
cd "$(dirname "$0")"
tmp=$(mktemp -d)
ln -s /usr/bin/llvm-lipo-14 "$tmp/lipo" # dsymutil calls lipo for a fat file
flags="-fdebug-prefix-map=$PWD=. -O0 -fno-unwind-tables -fno-asynchronous-unwind-tables"
for a in x86_64 arm64; do
  clang-14 -target $a-apple-macos11 -g -gdwarf-4 $flags -c t.c -o "$tmp/t_$a.o"
  clang-14 -target $a-apple-macos11 $flags -c h.c -o "$tmp/h_$a.o"
  ld64.lld-14 -arch $a -platform_version macos 11.0 11.0 -e _main -o "$tmp/t_$a" "$tmp/t_$a.o" "$tmp/h_$a.o"
done
cp "$tmp/t_x86_64" "$tmp/h_x86_64.o" .
llvm-lipo-14 -create "$tmp/t_x86_64" "$tmp/t_arm64" -output "$tmp/t"
rm -rf t.dSYM
PATH="$tmp:$PATH" dsymutil-14 "$tmp/t" -o t.dSYM
rm -rf "$tmp"
