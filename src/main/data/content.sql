-- The content database that the content server (stubs/stubserver) hands out gzipped at the
-- DatabaseURL of config.plist. The build loads this file, then content-items.sql when it exists,
-- into target/content.db and gzips it to target/content.db.gz.

CREATE TABLE blobs (name TEXT PRIMARY KEY, data BLOB);

CREATE TABLE content_items (
	id INTEGER PRIMARY KEY,
	parent_fk INTEGER,
	detail_fk INTEGER,
	component_type TEXT,
	app_unique_key TEXT,
	title TEXT,
	subtitle TEXT,
	icon_data BLOB,
	icon_url TEXT,
	display_order INTEGER,
	formatter_name_fk TEXT,
	extra_data BLOB,
	database_url TEXT,
	tags TEXT,
	keywords TEXT
);

-- time is in seconds since 1970.
CREATE TABLE content_item_details (
	id INTEGER PRIMARY KEY,
	time INTEGER,
	excerpt TEXT,
	jump_url TEXT,
	html_fragment TEXT,
	source TEXT,
	source_url TEXT,
	image_url TEXT,
	image_caption TEXT,
	image_data BLOB,
	duration INTEGER
);

CREATE TABLE format_descriptors (name TEXT PRIMARY KEY, formatter_type TEXT, format_data BLOB);

-- Settings merged into the bundled config after each sync.
INSERT INTO blobs VALUES ('settings_android', CAST('<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0">
<dict>
	<key>ConfigDatabase</key>
	<dict>
		<key>SyncPeriod</key>
		<integer>3600</integer>
	</dict>
	<key>Support</key>
	<dict>
		<key>SupportSubject</key>
		<string>Parenting feedback</string>
	</dict>
</dict>
</plist>' AS BLOB));

-- The page around each article's HTML; @date@ and @font_size@ are filled in by the formatters,
-- article.js is the asset script (src/main/assets) that the ?zzext= font links and the app use.
INSERT INTO blobs VALUES ('detail_template_header', CAST('<html><head><meta name="viewport" content="width=device-width"/>
<style>body{font-family:sans-serif;font-size:@font_size@px;color:#222222;margin:8px} .date{color:#777777}</style>
<script src="article.js"></script>
</head><body><div class="date">@date@</div>' AS BLOB));
INSERT INTO blobs VALUES ('detail_template_footer', CAST('<p><a href="?zzext=share">Share</a> <a href="?zzext=decrease_font" onclick="smaller()">A-</a> <a href="?zzext=increase_font" onclick="larger()">A+</a></p>
</body></html>' AS BLOB));

-- The root item, with no detail (detail_fk NULL, as the search expects); the sections hang
-- under it (parent_fk 1).
INSERT INTO content_items (id, parent_fk, detail_fk, component_type, app_unique_key, title, display_order)
	VALUES (1, 0, NULL, 'root', 'root', 'Parenting', 0);
