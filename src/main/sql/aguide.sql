-- The sample guide shipped with the app: schema and content, in English (en) and Spanish (es).
-- The build turns it into the asset the app copies on its first start:
--   sqlite3 target/assets/aguide.mp3 < src/main/sql/aguide.sql
-- user_version stays 0: the app's (empty) onCreate then stamps its versionCode on the first open.
-- Flags are 0/1 (only 1 counts as true). Dates are YYYY-MM-DD, hours HH:mm:ss, "lastUpdated*" epoch ms.
-- external_url columns hold the Base64 of the plain URL (the app decodes them with Base64Coder);
-- the plain URL is given in the comment beside each one.
PRAGMA user_version = 0;

-- ---------------------------------------------------------------- schema
CREATE TABLE language (_id INTEGER PRIMARY KEY, designator TEXT NOT NULL);

-- One row: the guide and its properties. base_url_games is the guide server's base URL (WSHttp.setBaseUrl).
CREATE TABLE guide (
  _id INTEGER PRIMARY KEY, api_id TEXT, default_language TEXT,
  browse_all_attractions INTEGER DEFAULT 0, push_enabled INTEGER DEFAULT 0, encryption INTEGER DEFAULT 0,
  ads_enabled INTEGER DEFAULT 0, maps_enabled INTEGER DEFAULT 0,
  connexion_mode_enabled INTEGER DEFAULT 0, connexion_mode_default INTEGER DEFAULT 0, -- 0 offline, 1 Wi-Fi, 2 online
  admob_key TEXT, google_maps_key TEXT,
  android_bundle_images INTEGER DEFAULT 0, -- 0 none, 1 all, 2 first image bundled
  hide_download_content INTEGER DEFAULT 0, html_url TEXT, bg_portrait TEXT, bg_landscape TEXT,
  mbtiles_path TEXT, img_size INTEGER DEFAULT 0, offline_map_size INTEGER DEFAULT 0, base_url_games TEXT,
  lastUpdatedFeatured INTEGER DEFAULT 0, lastUpdatedCategory INTEGER DEFAULT 0,
  lastUpdatedCatDetAll INTEGER DEFAULT 0, lastUpdatedAbout INTEGER DEFAULT 0);
CREATE TABLE localized_guide (fk_guide INTEGER, fk_language INTEGER, name TEXT);

-- The sliding menu: type is one of attractions, infos, featured, near_by, ar, favourites, cart,
-- indoor_maps, funny_photo, top_comments, profile, search_users. One label per item and language.
CREATE TABLE menu_item (_id INTEGER PRIMARY KEY, type TEXT NOT NULL, visible INTEGER DEFAULT 1, rank INTEGER);
CREATE TABLE localized_menu_item (_id INTEGER PRIMARY KEY, fk_menu_item INTEGER, fk_language INTEGER, label TEXT);
-- Icon paths inside the app's assets, per screen density; state is normal, pressed or focused.
CREATE TABLE menu_item_icon (_id INTEGER PRIMARY KEY, fk_menu_item INTEGER,
  ldpi TEXT, mdpi TEXT, hdpi TEXT, xdpi TEXT, state TEXT);

-- Infos ("about" pages); url may be NULL.
CREATE TABLE about (_id INTEGER PRIMARY KEY, rank INTEGER);
CREATE TABLE localized_about (fk_about INTEGER, fk_language INTEGER, title TEXT, text TEXT, url TEXT);

CREATE TABLE category (_id INTEGER PRIMARY KEY, rank INTEGER, visible INTEGER DEFAULT 1,
  icon_url TEXT, icon_external_url TEXT, att_count INTEGER DEFAULT 0, lastUpdatedCatDet INTEGER DEFAULT 0);
CREATE TABLE localized_category (fk_category INTEGER, fk_language INTEGER, name TEXT, description TEXT);

-- fk_attraction: the parent of a sub-attraction (NULL at top level); fk_category: its own category.
CREATE TABLE attraction (_id INTEGER PRIMARY KEY, fk_attraction INTEGER, fk_category INTEGER,
  address TEXT, mail TEXT, phone TEXT, url TEXT, video_url TEXT, show_icon INTEGER DEFAULT 1,
  featured INTEGER DEFAULT 0, visible INTEGER DEFAULT 1, rank_featured INTEGER DEFAULT 0,
  latitude REAL, longitude REAL, bundle_prepopulate INTEGER DEFAULT 0, id_maps TEXT,
  lastUpdatedAttDet INTEGER DEFAULT 0);
CREATE TABLE localized_attraction (fk_attraction INTEGER, fk_language INTEGER, name TEXT, description TEXT);
CREATE TABLE category_attraction (fk_category INTEGER, fk_attraction INTEGER,
  attraction_rank INTEGER DEFAULT 0, category_rank INTEGER DEFAULT 0, PRIMARY KEY (fk_category, fk_attraction));

-- url is the local file name (an icon's is "icon_" + url).
CREATE TABLE image (_id INTEGER PRIMARY KEY, fk_attraction INTEGER, url TEXT, external_url TEXT,
  is_icon INTEGER DEFAULT 0, rank INTEGER DEFAULT 0);
CREATE TABLE audio (_id INTEGER PRIMARY KEY, fk_attraction INTEGER, url TEXT, external_url TEXT,
  size INTEGER, rank INTEGER DEFAULT 0);
CREATE TABLE localized_audio (_id INTEGER PRIMARY KEY, fk_audio INTEGER, fk_language INTEGER,
  name TEXT, description TEXT, url TEXT, external_url TEXT, size INTEGER);
-- panorama_side: left, right, back, front, top, bottom.
CREATE TABLE panorama (fk_attraction INTEGER, url TEXT, panorama_side TEXT, external_url TEXT);

-- Indoor maps (url: image in the app's assets; nivel: floor). fk_attraction NULL: a general map.
CREATE TABLE map (_id INTEGER PRIMARY KEY, url TEXT, nivel INTEGER, fk_attraction INTEGER);
CREATE TABLE marker (fk_map INTEGER, fk_attraction INTEGER, x_offset INTEGER, y_offset INTEGER);

CREATE TABLE rate (_id INTEGER PRIMARY KEY, fk_attraction INTEGER, admission REAL, rank INTEGER DEFAULT 0);
CREATE TABLE localized_rate (fk_rate INTEGER, fk_language INTEGER, description TEXT);
CREATE TABLE schedule (_id INTEGER PRIMARY KEY, fk_attraction INTEGER, start_date TEXT, end_date TEXT);
CREATE TABLE schedule_line (fk_schedule INTEGER, monday INTEGER DEFAULT 0, tuesday INTEGER DEFAULT 0,
  wednesday INTEGER DEFAULT 0, thursday INTEGER DEFAULT 0, friday INTEGER DEFAULT 0,
  saturday INTEGER DEFAULT 0, sunday INTEGER DEFAULT 0, start_hour TEXT, end_hour TEXT);

-- Push notifications received (time: MM/dd/yyyy HH:mm:ss, UTC).
CREATE TABLE notification (_id INTEGER PRIMARY KEY, title TEXT, text TEXT, time TEXT);

-- The user's favourite attractions (FavouritesDatabase).
CREATE TABLE favourite (fk_attraction INTEGER PRIMARY KEY);

-- Past cart orders and their lines (ShoppingDatabase).
CREATE TABLE cart_order (_id INTEGER PRIMARY KEY, date TEXT);
CREATE TABLE cart_order_line (_id INTEGER PRIMARY KEY, fk_order INTEGER, name TEXT, price REAL,
  quantity INTEGER, currency TEXT);

-- ---------------------------------------------------------------- the sample guide
INSERT INTO language VALUES (1, 'en'), (2, 'es');

-- Ads off, push on, maps on, the user may change the connection mode (default 2 = online),
-- encryption off, browse all attractions on, the media download offered; the guide server at http://127.0.0.1:8089/.
-- Offline map: oldtown.mbtiles (oldtown_map.sql).
INSERT INTO guide (_id, api_id, default_language, browse_all_attractions, push_enabled, encryption,
  ads_enabled, maps_enabled, connexion_mode_enabled, connexion_mode_default, android_bundle_images,
  hide_download_content, base_url_games, mbtiles_path)
VALUES (1, 'old-town', 'en', 1, 1, 0, 0, 1, 1, 2, 0, 0, 'http://127.0.0.1:8089/', 'oldtown.mbtiles');
INSERT INTO localized_guide VALUES (1, 1, 'Old Town Guide'), (1, 2, 'Guía del Casco Antiguo');

INSERT INTO menu_item (_id, type, visible, rank) VALUES
  (1, 'attractions', 1, 1), (2, 'featured', 1, 2), (3, 'near_by', 1, 3), (4, 'infos', 1, 4),
  (5, 'favourites', 1, 5), (6, 'indoor_maps', 1, 6), (7, 'ar', 1, 7), (8, 'cart', 1, 8),
  (9, 'funny_photo', 1, 9), (10, 'top_comments', 1, 10), (11, 'profile', 1, 11), (12, 'search_users', 1, 12);
INSERT INTO localized_menu_item (fk_menu_item, fk_language, label) VALUES
  (1, 1, 'Sights'), (1, 2, 'Lugares'), (2, 1, 'Featured'), (2, 2, 'Destacados'),
  (3, 1, 'Near me'), (3, 2, 'Cerca de mí'), (4, 1, 'Information'), (4, 2, 'Información'),
  (5, 1, 'Favourites'), (5, 2, 'Favoritos'), (6, 1, 'Indoor maps'), (6, 2, 'Planos'),
  (7, 1, 'Augmented reality'), (7, 2, 'Realidad aumentada'), (8, 1, 'Cart'), (8, 2, 'Carrito'),
  (9, 1, 'Funny photo'), (9, 2, 'Foto divertida'), (10, 1, 'Top comments'), (10, 2, 'Mejores comentarios'),
  (11, 1, 'My profile'), (11, 2, 'Mi perfil'), (12, 1, 'Find users'), (12, 2, 'Buscar usuarios');
-- One icon per item (assets/menu/<type>.png), the same file for every density.
INSERT INTO menu_item_icon (fk_menu_item, ldpi, mdpi, hdpi, xdpi, state)
  SELECT _id, 'menu/' || type || '.png', 'menu/' || type || '.png', 'menu/' || type || '.png',
         'menu/' || type || '.png', 'normal' FROM menu_item;

INSERT INTO about VALUES (1, 1), (2, 2);
INSERT INTO localized_about VALUES
  (1, 1, 'About this guide', 'A short walk through the old town: monuments, museums and a park by the river.', NULL),
  (1, 2, 'Sobre esta guía', 'Un paseo por el casco antiguo: monumentos, museos y un parque junto al río.', NULL),
  (2, 1, 'Tourist office', 'Main Square 1. Open every day from 9:00 to 19:00.', 'https://www.example.org/tourist-office'),
  (2, 2, 'Oficina de turismo', 'Plaza Mayor 1. Abierta todos los días de 9:00 a 19:00.', 'https://www.example.org/tourist-office');

-- Categories; att_count is the number of attractions (Parks has a single one).
INSERT INTO category (_id, rank, visible, icon_url, icon_external_url, att_count) VALUES
  (1, 1, 1, 'cat_monuments.png', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2NhdF9tb251bWVudHMucG5n', 3), -- .../media/cat_monuments.png
  (2, 2, 1, 'cat_museums.png', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2NhdF9tdXNldW1zLnBuZw==', 2),     -- .../media/cat_museums.png
  (3, 3, 1, 'cat_parks.png', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2NhdF9wYXJrcy5wbmc=', 1);         -- .../media/cat_parks.png
INSERT INTO localized_category VALUES
  (1, 1, 'Monuments', 'Churches, bridges and walls'), (1, 2, 'Monumentos', 'Iglesias, puentes y murallas'),
  (2, 1, 'Museums', 'Art and history'), (2, 2, 'Museos', 'Arte e historia'),
  (3, 1, 'Parks', 'Green spaces'), (3, 2, 'Parques', 'Zonas verdes');

-- Attractions. 1 and 4 are featured; 3 has no Spanish text; 7 and 8 are sub-attractions of 1 (7's text links to it).
INSERT INTO attraction (_id, fk_attraction, fk_category, address, mail, phone, url, video_url, featured,
  rank_featured, latitude, longitude, id_maps) VALUES
  (1, NULL, 1, 'Cathedral Square 1', 'info@cathedral.example.org', '+34 981 000 001', 'https://www.example.org/cathedral', 'https://www.example.org/cathedral-video', 1, 1, 42.8806, -8.5446, NULL),
  (2, NULL, 1, 'River Street', NULL, NULL, NULL, NULL, 0, 0, 42.8745, -8.5470, NULL),
  (3, NULL, 1, 'Wall Road', NULL, NULL, NULL, NULL, 0, 0, 42.8790, -8.5400, NULL),
  (4, NULL, 2, 'Museum Street 5', 'museum@example.org', '+34 981 000 004', 'https://www.example.org/fine-arts', NULL, 1, 2, 42.8820, -8.5420, '1,2'),
  (5, NULL, 2, 'Old Market 3', NULL, '+34 981 000 005', NULL, NULL, 0, 0, 42.8780, -8.5430, '1'),
  (6, NULL, 3, 'Riverside', NULL, NULL, NULL, NULL, 0, 0, 42.8720, -8.5500, NULL),
  (7, 1, 1, 'Cathedral Square 1', NULL, NULL, NULL, NULL, 0, 0, 42.8807, -8.5444, NULL),
  (8, 1, 1, 'Cathedral Square 2', NULL, NULL, NULL, NULL, 0, 0, 42.8805, -8.5448, NULL);
INSERT INTO localized_attraction VALUES
  (1, 1, 'Cathedral', 'Romanesque cathedral, finished in 1211.'),
  (1, 2, 'Catedral', 'Catedral románica, terminada en 1211.'),
  (2, 1, 'Old Bridge', 'Medieval stone bridge over the river.'),
  (2, 2, 'Puente Viejo', 'Puente medieval de piedra sobre el río.'),
  (3, 1, 'City Walls', 'What is left of the medieval walls.'),
  (4, 1, 'Museum of Fine Arts', 'Paintings and sculpture from five centuries.'),
  (4, 2, 'Museo de Bellas Artes', 'Pintura y escultura de cinco siglos.'),
  (5, 1, 'History Museum', 'The story of the town, from its origins.'),
  (5, 2, 'Museo de Historia', 'La historia de la ciudad, desde sus orígenes.'),
  (6, 1, 'River Park', 'A quiet park along the river.'),
  (6, 2, 'Parque del Río', 'Un parque tranquilo junto al río.'),
  (7, 1, 'Cathedral Cloister', 'Gothic cloister beside the <a href="lig://attraction/1">cathedral</a>.'),
  (7, 2, 'Claustro de la Catedral', 'Claustro gótico junto a la <a href="lig://attraction/1">catedral</a>.'),
  (8, 1, 'Cathedral Museum', 'Treasures and tapestries of the cathedral.'),
  (8, 2, 'Museo Catedralicio', 'Tesoros y tapices de la catedral.');
-- The Cathedral Museum has no image: its row shows its category's icon, which ships in the assets.
UPDATE attraction SET bundle_prepopulate=1 WHERE _id=8;
INSERT INTO category_attraction VALUES
  (1, 1, 1, 1), (1, 2, 2, 1), (1, 3, 3, 1), (2, 4, 1, 1), (2, 5, 2, 1), (3, 6, 1, 1);

-- Images: url is the local name, external_url the Base64 of http://127.0.0.1:8089/media/<url>
-- (icons: .../media/icon_<url>). River Park has none and shows its category's icon.
INSERT INTO image (fk_attraction, url, external_url, is_icon, rank) VALUES
  (1, 'cathedral.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2ljb25fY2F0aGVkcmFsLmpwZw==', 1, 0),
  (1, 'cathedral_1.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2NhdGhlZHJhbF8xLmpwZw==', 0, 1),
  (1, 'cathedral_2.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2NhdGhlZHJhbF8yLmpwZw==', 0, 2),
  (2, 'bridge.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2ljb25fYnJpZGdlLmpwZw==', 1, 0),
  (3, 'walls.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2ljb25fd2FsbHMuanBn', 1, 0),
  (4, 'fine_arts.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2ljb25fZmluZV9hcnRzLmpwZw==', 1, 0),
  (4, 'fine_arts_1.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2ZpbmVfYXJ0c18xLmpwZw==', 0, 1),
  (5, 'history.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2ljb25faGlzdG9yeS5qcGc=', 1, 0),
  (7, 'cloister.jpg', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL2ljb25fY2xvaXN0ZXIuanBn', 1, 0);

-- Audio guide of the cathedral, with a recording per language (in the assets).
INSERT INTO audio VALUES (1, 1, 'cathedral_en.mp3', NULL, NULL, 1);
INSERT INTO localized_audio (fk_audio, fk_language, name, url) VALUES
  (1, 1, 'Cathedral audio guide', 'cathedral_en.mp3'), (1, 2, 'Audioguía de la catedral', 'cathedral_es.mp3');

-- A panorama of the museum hall, its six faces (external_url: .../media/<url>).
INSERT INTO panorama VALUES
  (4, 'pano_left.jpg', 'left', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL3Bhbm9fbGVmdC5qcGc='), (4, 'pano_right.jpg', 'right', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL3Bhbm9fcmlnaHQuanBn'),
  (4, 'pano_back.jpg', 'back', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL3Bhbm9fYmFjay5qcGc='), (4, 'pano_front.jpg', 'front', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL3Bhbm9fZnJvbnQuanBn'),
  (4, 'pano_top.jpg', 'top', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL3Bhbm9fdG9wLmpwZw=='), (4, 'pano_bottom.jpg', 'bottom', 'aHR0cDovLzEyNy4wLjAuMTo4MDg5L21lZGlhL3Bhbm9fYm90dG9tLmpwZw==');

-- Indoor maps: general maps of the museum quarter (floors 0 and 1) and the Museum of Fine Arts' first floor.
INSERT INTO map VALUES (1, 'maps/floor_0.png', 0, NULL), (2, 'maps/floor_1.png', 1, 4), (3, 'maps/floor_2.png', 1, NULL);
INSERT INTO marker VALUES (1, 4, 60, 40), (1, 5, 200, 120), (2, 4, 150, 90), (3, 1, 160, 100);

INSERT INTO rate VALUES (1, 1, 5.0, 1), (2, 1, 2.5, 2), (3, 4, 8.0, 1);
INSERT INTO localized_rate VALUES
  (1, 1, 'Adults'), (1, 2, 'Adultos'), (2, 1, 'Students and seniors'), (2, 2, 'Estudiantes y mayores'),
  (3, 1, 'General admission'), (3, 2, 'Entrada general');

INSERT INTO schedule VALUES (1, 1, '2020-01-01', NULL), (2, 4, '2020-01-01', NULL);
INSERT INTO schedule_line VALUES
  (1, 1, 1, 1, 1, 1, 1, 0, '10:00:00', '19:00:00'),
  (1, 0, 0, 0, 0, 0, 0, 1, '13:00:00', '18:00:00'),
  (2, 0, 1, 1, 1, 1, 1, 1, '10:00:00', '20:00:00');

INSERT INTO notification VALUES
  (1, 'Welcome', 'The Museum of Fine Arts is free on Sundays.', '05/04/2024 10:00:00');

INSERT INTO cart_order VALUES (1, '2024-03-02'), (2, '2024-04-15');
INSERT INTO cart_order_line (fk_order, name, price, quantity, currency) VALUES
  (1, 'Cathedral ticket', 5.0, 2, '€'), (1, 'Audio guide', 3.0, 1, '€'),
  (2, 'Museum of Fine Arts ticket', 8.0, 1, '€');
