-- The sample guide's offline map (guide.mbtiles_path = 'oldtown.mbtiles'): an MBTiles archive of
-- plain tiles over the old town, zoom 11 to 17, as OSMActivity reads it (tile source "map", 256 px PNG).
-- The build makes it into the app's assets, where the media downloader takes it to the SD maps folder:
--   sqlite3 target/assets/maps/oldtown.mbtiles < src/main/sql/oldtown_map.sql
-- Every tile is the same 256x256 one-colour PNG (#F2EFE9), written here as hex.
CREATE TABLE metadata (name TEXT, value TEXT);
INSERT INTO metadata VALUES ('name', 'Old Town'), ('type', 'baselayer'), ('version', '1'),
  ('description', 'Offline map of the sample guide'), ('format', 'png'),
  ('bounds', '-8.5500,42.8720,-8.5400,42.8820'), ('minzoom', '11'), ('maxzoom', '17');

CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);
CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);

-- The tiles (x from x0 to x1, y from y0 to y1, counted from the top as OSM does) per zoom that
-- cover the attractions; MBTiles counts rows from the bottom: tile_row = 2^zoom - 1 - y.
CREATE TEMP TABLE area (z INTEGER, x0 INTEGER, x1 INTEGER, y0 INTEGER, y1 INTEGER);
INSERT INTO area VALUES (11, 975, 975, 753, 753), (12, 1950, 1950, 1506, 1507), (13, 3901, 3901, 3013, 3014),
  (14, 7802, 7803, 6027, 6028), (15, 15605, 15606, 12055, 12056), (16, 31211, 31213, 24110, 24112),
  (17, 62423, 62426, 48221, 48225);
WITH RECURSIVE
  xs(z, x) AS (SELECT z, x0 FROM area UNION ALL SELECT xs.z, xs.x + 1 FROM xs, area WHERE area.z = xs.z AND xs.x < area.x1),
  ys(z, y) AS (SELECT z, y0 FROM area UNION ALL SELECT ys.z, ys.y + 1 FROM ys, area WHERE area.z = ys.z AND ys.y < area.y1)
INSERT INTO tiles SELECT xs.z, xs.x, (1 << xs.z) - 1 - ys.y,
  X'89504E470D0A1A0A0000000D494844520000010000000100010300000066BC3A2500000003504C5445F2EFE9110A2F9B0000001F4944415478DAEDC1010D000000C2A0F74F6D0E37A00000000000000000BE0D2100000160E49D970000000049454E44AE426082'
  FROM xs, ys WHERE xs.z = ys.z;
