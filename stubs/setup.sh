#!/bin/sh
# Makes this machine the host NDVIDownload expects: Debian's GDAL tools, the folders and links its
# code and settings name, and the services it calls (PostgreSQL, the map server front on
# localhost:8081). Run as root; running it again changes nothing.
set -e
PKGS="gdal-bin python3-gdal zip unzip curl postgresql cgi-mapserver lighttpd"
if ! dpkg -s $PKGS >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PKGS >/dev/null
fi
for d in tmp tmp/ndvichart kml gml gmlt shp flood byfips profile legend resource; do
	mkdir -p /NASS_DATA_CACHE/$d
done
mkdir -p /media/dssiv02/disk5/products /media/dssiv02/disk5/cropfraction /media/dssev21/flood/mfw \
	/media/dssev21/flood/display/tif /media/dssev21/flood/display/shp /media/dssev21/flood/yield/mapfile /media/dssev23/NASSCDL1 \
	/opt/local/bin /usr/local/apache2/cgi-bin/cdl /usr/local/apache2/cgi-bin/ndvi /media/dssev09/disk5
# The map server's own folder of the weekly mapfiles (the KML's overlays name it): DATADIR.
ln -sfn /media/dssiv02/disk5/products /media/dssev09/disk5/products
for t in gdalwarp gdal_rasterize ogrinfo; do
	ln -sf /usr/bin/$t /opt/local/bin/$t
done
# The original host's programs, as stand-ins (stubs/bin), where the settings and the code name them.
BIN="$(cd "$(dirname "$0")" && pwd)/bin"
install -m 755 "$BIN/gdalstatistics" /opt/local/bin/gdalstatistics
install -D -m 755 "$BIN/floodDuration.py" /home/jdoe/python_test/flood/test/floodDuration.py
CHART="$(dirname "$BIN")/chart"
install -m 755 "$CHART/retrieveNDVI" "$CHART/retrieveNDVIBBox" /opt/local/bin/
if [ ! -f /opt/local/bin/NDVIChartGenerator.jar ] || [ "$CHART/NDVIChartGenerator.java" -nt /opt/local/bin/NDVIChartGenerator.jar ]; then
	classes=$(mktemp -d)
	javac -d "$classes" "$CHART/NDVIChartGenerator.java"
	jar cfe /opt/local/bin/NDVIChartGenerator.jar NDVIChartGenerator -C "$classes" .
	rm -rf "$classes"
fi
MAPSERVER="$(dirname "$BIN")/mapserver"
install -D -m 644 "$MAPSERVER/flood_frequency.map" /media/dssev21/flood/display/mapfile/flood_frequency.map
install -m 644 "$MAPSERVER/Legend_rndvi.map" "$MAPSERVER/Legend_mvci.map" /usr/local/apache2/cgi-bin/ndvi/
install -D -m 644 "$MAPSERVER/proj/epsg" /opt/local/share/proj/epsg
ln -sf /usr/share/proj/proj.db /opt/local/share/proj/proj.db
for t in generateDatebyWeek rndvigtif mvcigtif; do
	install -m 755 "$BIN/$t" /opt/local/bin/$t
done
# The colour tables of GetImage (NDVIDIR) and the "no data" tile of the WMS servlets (ERRORPNGDIR).
NDVI="$(dirname "$BIN")/../src/main/webapp/WEB-INF/ndvi"
install -m 644 "$NDVI"/color*.txt /media/dssiv02/disk5/products/
install -m 644 "$NDVI/NoDataAvail.png" /NASS_DATA_CACHE/resource/NoDataAvail.png

# PostgreSQL on localhost with the database nassstat and the login QueryPGSQL uses.
service postgresql start >/dev/null
su postgres -c "psql -q -c \"ALTER USER postgres PASSWORD '<DB_PASSWORD>'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='nassstat'\"" | grep -q 1 ||
	su postgres -c "createdb nassstat"
su postgres -c "PGOPTIONS=--client-min-messages=warning psql -q -d nassstat" < "$(dirname "$0")/../src/main/sql/nassstat.sql"

# The map server front (stubs/mapserver/lighttpd.conf).
STUBS="$(cd "$(dirname "$0")" && pwd)/mapserver"
PID=/NASS_DATA_CACHE/tmp/front.pid
if ! { [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; }; then
	NDVI_STUBS="$STUBS" lighttpd -f "$STUBS/lighttpd.conf"
fi
