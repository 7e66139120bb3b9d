"""Stand-in for the original host's floodDuration.py (GetFloodStatistics).

python3 floodDuration.py -x <lon> -y <lat> -s <YYYYDDD> -e <YYYYDDD> -o <prefix>

Reads the daily MODIS flood-water polygons FLOODDATADIR/<year>/MFW_<year><day>.shp of each day of
the period, finds the days the point lies in a flood polygon, and writes one line per flood event
(a run of flooded days) to <prefix>.txt: duration<TAB>begindate<TAB>enddate. Exits 2 when no
product covers the period.
"""
import argparse
import os
import sys
from datetime import datetime, timedelta

try:
    from osgeo import ogr, osr
except ImportError:  # another python3 comes first on the PATH: use Debian's, which has GDAL
    os.execv("/usr/bin/python3", ["/usr/bin/python3"] + sys.argv)

FLOODDATADIR = os.environ.get("FLOODDATADIR", "/media/dssev21/flood/mfw")

args = argparse.ArgumentParser()
for flag in ("-x", "-y", "-s", "-e", "-o"):
    args.add_argument(flag, required=True)
a = args.parse_args()
x, y = float(a.x), float(a.y)
day = datetime.strptime(a.s, "%Y%j")
end = datetime.strptime(a.e, "%Y%j")


def flooded(shp):
    ds = ogr.Open(shp)
    layer = ds.GetLayer(0)
    point = ogr.Geometry(ogr.wkbPoint)
    point.AddPoint_2D(x, y)
    srs = layer.GetSpatialRef()
    if srs is not None and not srs.IsGeographic():
        wgs84 = osr.SpatialReference()
        wgs84.ImportFromEPSG(4326)
        wgs84.SetAxisMappingStrategy(osr.OAMS_TRADITIONAL_GIS_ORDER)
        point.AssignSpatialReference(wgs84)
        point.TransformTo(srs)
    layer.SetSpatialFilter(point)
    return any(f.GetGeometryRef().Contains(point) for f in layer)


events, products, start, last = [], 0, None, None
while day <= end:
    shp = os.path.join(FLOODDATADIR, day.strftime("%Y"), "MFW_" + day.strftime("%Y%j") + ".shp")
    if os.path.exists(shp):
        products += 1
        if flooded(shp):
            if start is None:
                start = day
            last = day
        elif start is not None:
            events.append((start, last))
            start = None
    day += timedelta(days=1)
if start is not None:
    events.append((start, last))
if products == 0:
    sys.exit(2)
with open(a.o + ".txt", "w") as f:
    for b, e in events:
        f.write("%d\t%s\t%s\n" % ((e - b).days + 1, b.strftime("%Y-%m-%d"), e.strftime("%Y-%m-%d")))
