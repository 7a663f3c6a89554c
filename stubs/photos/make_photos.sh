#!/usr/bin/env bash
# Makes the sample phone's media (run once; the outputs are committed). Needs Debian's imagemagick,
# libimage-exiftool-perl, ffmpeg and fonts-dejavu-core. One folder an album.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf Camera Trips && mkdir Camera Trips
exif() { exiftool -q -overwrite_original "$@"; }
convert -size 120x90 xc:'#E01010' -quality 95 Camera/red.jpg
exif -DateTimeOriginal='2024:07:14 10:30:00' -Make=Pixelcam -Model='PX-7' -LensModel='PX wide 24mm' \
  -GPSLatitude=33.8568 -GPSLatitudeRef=S -GPSLongitude=70.6483 -GPSLongitudeRef=W Camera/red.jpg
convert -size 120x90 xc:'#1030E0' -quality 95 Camera/blue.jpg
exif -DateTimeOriginal='2024:06:02 18:00:00' -Make=Canon -Model='Canon EOS R6' Camera/blue.jpg
convert -size 120x90 xc:'#10C020' -quality 95 Camera/green.jpg
exif -DateTimeOriginal='2024:06:20 09:00:00' -Make=Canon -Model='Canon EOS R6' Camera/green.jpg
cp Camera/green.jpg Camera/green-copy.jpg
# A burst: the same scene seconds apart, the sun moving.
i=0
for x in 56 68 80; do
  i=$((i + 1))
  convert -size 160x120 gradient:'#4080FF-#C0E0FF' -fill '#208030' -draw 'rectangle 0,80 160,120' \
    -fill '#FFD020' -draw "circle $x,40 $((x + 24)),40" -quality 95 "Trips/burst-$i.jpg"
  exif -DateTimeOriginal="2024:07:20 12:0$((i - 1)):00" -Make=Pixelcam -Model='PX-7' "Trips/burst-$i.jpg"
done
convert -size 120x120 -delay 50 xc:'#F0D020' xc:'#8020A0' -loop 0 Trips/dance.gif
convert -size 320x120 xc:white -font DejaVu-Sans-Bold -pointsize 44 -fill black -gravity center \
  -annotate 0 'LIBRARY' Trips/sign.png
convert -size 64x64 xc:none -fill '#E01010' -draw 'circle 32,32 32,12' PNG32:Trips/logo.png
ffmpeg -loglevel error -f lavfi -i testsrc=size=96x64:rate=10 -t 3 -pix_fmt yuv420p Trips/clip.mp4
