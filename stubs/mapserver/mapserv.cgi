#!/bin/sh
# /cgi-bin/mapserv of the stand-in front: MapServer 8, answering WMS GetMap without a STYLES
# parameter (the default styles) as the original host's older MapServer did.
case "&$(echo "$QUERY_STRING" | tr 'A-Z' 'a-z')" in
*"&styles="*) ;;
*) QUERY_STRING="$QUERY_STRING&STYLES=" ;;
esac
export QUERY_STRING
exec /usr/lib/cgi-bin/mapserv
