#!/bin/sh
# The boundary WFS (wms_conustiger, geoserver/wfs, cdlgeoserver/wfs): MapServer with boundary.map.
QUERY_STRING="map=$(dirname "$0")/boundary.map&$QUERY_STRING" exec /usr/lib/cgi-bin/mapserv
