#!/usr/bin/env bash
# Generates the collation sort-weight tables beside this script from a running MariaDB, with
# WEIGHT_STRING of every character:
#   utf8mb4_general_ci.tsv  code points 0-0xFFFF
#   gbk_chinese_ci.tsv      single bytes 0-0x7F and the two-byte codes (lead 0x81-0xFE, trail
#                           0x40-0x7E or 0x80-0xFE)
# Each line is "code<TAB>weight" in hex; only codes whose weight differs from the code are listed.
# Settings (environment): MARIADB_HOST (127.0.0.1), MARIADB_PORT (3306), MARIADB_USER /
# MARIADB_PASSWORD (test / test), MARIADB_DATABASE (test).
set -euo pipefail
cd "$(dirname "$0")"
q() {
    mariadb -h"${MARIADB_HOST:-127.0.0.1}" -P"${MARIADB_PORT:-3306}" -u"${MARIADB_USER:-test}" \
        -p"${MARIADB_PASSWORD:-test}" -D"${MARIADB_DATABASE:-test}" -N -B -e "$1"
}
header() { echo "# $1 sort weights from MariaDB $(q 'select version()'), by weights.sh: code<TAB>weight (hex), codes weighing other than themselves"; }

{ header utf8mb4_general_ci; q "select lpad(hex(seq), 4, '0'), w from (select seq, hex(weight_string(
    convert(convert(unhex(lpad(hex(seq), 8, '0')) using utf32) using utf8mb4) collate utf8mb4_general_ci)) w
    from seq_0_to_65535) t where conv(w, 16, 10) <> seq order by seq"; } > utf8mb4_general_ci.tsv

{ header gbk_chinese_ci; q "select lpad(hex(seq), 2, '0'), w from (select seq, hex(weight_string(
    convert(unhex(lpad(hex(seq), 2, '0')) using gbk) collate gbk_chinese_ci)) w from seq_0_to_127) t
    where conv(w, 16, 10) <> seq
  union all
  select hex(seq), w from (select seq, hex(weight_string(convert(unhex(hex(seq)) using gbk) collate gbk_chinese_ci)) w
    from seq_33088_to_65278 where (seq & 255) between 64 and 254 and (seq & 255) <> 127) t
    where conv(w, 16, 10) <> seq"; } > gbk_chinese_ci.tsv
