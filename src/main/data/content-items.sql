-- The sections and articles of the content database, loaded after content.sql (root id 1).
-- Section ids are the ones the reference database (reference.sql) gives the same keys. Pregnancy,
-- FirstYear, SecondYear and Reference have no articles here, so their lists come from the
-- reference database. Article and detail ids are the same, as the search joins the two tables and
-- reads the last id column. Thumbnails come from the stand-in server.

INSERT INTO content_items (id, parent_fk, component_type, app_unique_key, title, display_order) VALUES
	(2, 1, 'section', 'Pregnancy', 'Pregnancy', 2),
	(3, 1, 'section', 'FirstYear', 'First Year', 3),
	(4, 1, 'section', 'SecondYear', 'Second Year', 4),
	(5, 1, 'section', 'EarlyYears', 'Early Years', 5),
	(6, 1, 'section', 'SchoolYears', 'School Years', 6),
	(7, 1, 'section', 'Reference', 'Reference', 1),
	(8, 1, 'section', 'Blogs', 'Blogs', 7),
	(9, 1, 'section', 'Twitter', 'Twitter', 8),
	(10, 1, 'section', 'ProductRecalls', 'Product Recalls', 0),
	(11, 8, 'section', 'ShowAndTell', 'Show and Tell', 0),
	(12, 8, 'section', 'ProjectPregnancy', 'Project Pregnancy', 1),
	(13, 8, 'section', 'ParentingPost', 'The Parenting Post', 2),
	(14, 8, 'section', 'PopCulture', 'Pop Culture', 3),
	-- The about pages hang under a parent of their own, off the carousel.
	(15, 0, 'section', 'about', 'About', 0);

INSERT INTO content_items (id, parent_fk, detail_fk, component_type, app_unique_key, title, subtitle, icon_url, display_order) VALUES
	(16, 15, 16, 'article', 'about_partner', 'About Parenting', NULL, NULL, 0),
	(17, 15, 17, 'article', 'about_renravel', 'About The Renravel Network', NULL, NULL, 1),
	-- EarlyYears
	(101, 5, 101, 'article', NULL, 'Bedtime routines for preschoolers', 'Bath, book and bed', 'http://127.0.0.1:8089/images/bedtime.png', 0),
	(102, 5, 102, 'article', NULL, 'Learning to share', 'Taking turns at three', 'http://127.0.0.1:8089/images/share.png', 1),
	(103, 5, 103, 'article', NULL, 'Counting games', 'Numbers in everyday play', NULL, 2),
	-- SchoolYears
	(111, 6, 111, 'article', NULL, 'Packing a healthy lunch', 'Five lunchbox ideas', 'http://127.0.0.1:8089/images/lunch.png', 0),
	(112, 6, 112, 'article', NULL, 'Screen time rules', 'Agreeing on limits together', NULL, 1),
	(113, 6, 113, 'article', NULL, 'Reading with your child', 'Twenty minutes a day', 'http://127.0.0.1:8089/images/reading.png', 2),
	-- ProductRecalls
	(121, 10, 121, 'article', NULL, 'Crib recalled for loose slats', 'Drop-side crib', 'http://127.0.0.1:8089/images/crib.png', 0),
	(122, 10, 122, 'article', NULL, 'Stroller recall: folding hinge', 'Umbrella stroller', NULL, 1),
	(123, 10, 123, 'article', NULL, 'High chair tray recall', 'Detachable tray', NULL, 2),
	-- ShowAndTell
	(131, 11, 131, 'article', NULL, 'Our first camping trip', 'Readers share', 'http://127.0.0.1:8089/images/camping.png', 0),
	(132, 11, 132, 'article', NULL, 'Homemade play dough', 'A rainy day recipe', NULL, 1),
	-- ProjectPregnancy
	(141, 12, 141, 'article', NULL, 'Nesting at 35 weeks', 'A diary entry', NULL, 0),
	(142, 12, 142, 'article', NULL, 'Naming the baby', 'Lists, votes and a winner', 'http://127.0.0.1:8089/images/names.png', 1),
	-- ParentingPost
	(151, 13, 151, 'article', NULL, 'Why toddlers say no', 'The Parenting Post', NULL, 0),
	(152, 13, 152, 'article', NULL, 'Sleep training, gently', 'The Parenting Post', 'http://127.0.0.1:8089/images/sleep.png', 1),
	-- PopCulture
	(161, 14, 161, 'article', NULL, 'Family movie night picks', 'Pop Culture', 'http://127.0.0.1:8089/images/movies.png', 0),
	(162, 14, 162, 'article', NULL, 'Songs kids love', 'Pop Culture', NULL, 1);

-- source_url is kept in lower case with no spaces around it, the form a push's recall URL is
-- looked up in. The about pages link to sharing the app (share_this_app) and to ordinary pages.
INSERT INTO content_item_details (id, time, excerpt, html_fragment, source, source_url) VALUES
	(16, 1300000000, 'About this guide', '<p>Parenting is a guide from pregnancy to the school years, with tips on feeding, sleep and play.</p><p><a href="share_this_app">Share this app</a></p>', 'Parenting', NULL),
	(17, 1300000000, 'About the network', '<p>The Renravel Network publishes guides for families.</p><p><a href="http://127.0.0.1:8089/network">Visit the network</a> <a href="share_this_app">Share this app</a></p>', 'Renravel', NULL),
	(101, 1302000000, 'A calm routine helps preschoolers sleep.', '<p>A bath, a book and lights out at the same time every night help a preschooler sleep well.</p>', 'Parenting', 'http://127.0.0.1:8089/articles/bedtime.html'),
	(102, 1302100000, 'Sharing is learned one turn at a time.', '<p>Use a timer so that each child gets a turn with the favorite toy.</p>', 'Parenting', 'http://127.0.0.1:8089/articles/share.html'),
	(103, 1302200000, 'Count stairs, spoons and socks.', '<p>Counting out loud during chores turns numbers into a game.</p>', 'Parenting', 'http://127.0.0.1:8089/articles/counting.html'),
	(111, 1302300000, 'Lunches that come home empty.', '<p>Pair a protein with fruit, vegetables and a whole grain.</p>', 'Parenting', 'http://127.0.0.1:8089/articles/lunch.html'),
	(112, 1302400000, 'Limits that stick.', '<p>Write the family rules for screens down and keep devices out of bedrooms.</p>', 'Parenting', 'http://127.0.0.1:8089/articles/screens.html'),
	(113, 1302500000, 'A daily reading habit.', '<p>Take turns reading pages aloud and talk about the pictures.</p>', 'Parenting', 'http://127.0.0.1:8089/articles/reading.html'),
	(121, 1303000000, 'Stop using the crib and ask for a repair kit.', '<p>Slats can come loose and trap an infant. Stop using the crib and ask the maker for a free repair kit.</p>', 'Recalls', 'http://127.0.0.1:8089/recalls/crib-slats.html'),
	(122, 1302900000, 'The hinge can pinch fingers.', '<p>Fold the stroller only with children away from the hinge until it is repaired.</p>', 'Recalls', 'http://127.0.0.1:8089/recalls/stroller-hinge.html'),
	(123, 1302800000, 'The tray can come off.', '<p>Stop using the tray and contact the maker for a replacement.</p>', 'Recalls', 'http://127.0.0.1:8089/recalls/high-chair-tray.html'),
	(131, 1303100000, 'A first night under the stars.', '<p>We pitched the tent in the back yard first, so the kids knew what to expect.</p>', 'Show and Tell', 'http://127.0.0.1:8089/blogs/camping.html'),
	(132, 1303200000, 'Flour, salt and water.', '<p>Two cups of flour, one cup of salt and water make an afternoon of play.</p>', 'Show and Tell', 'http://127.0.0.1:8089/blogs/playdough.html'),
	(141, 1303300000, 'Washing tiny clothes.', '<p>At 35 weeks I washed every onesie twice and folded them by size.</p>', 'Project Pregnancy', 'http://127.0.0.1:8089/blogs/nesting.html'),
	(142, 1303400000, 'The name list.', '<p>Each of us made a list of ten names and we kept the ones on both.</p>', 'Project Pregnancy', 'http://127.0.0.1:8089/blogs/names.html'),
	(151, 1303500000, 'No is how toddlers learn they are separate.', '<p>Offer choices instead of questions that invite a no.</p>', 'The Parenting Post', 'http://127.0.0.1:8089/blogs/no.html'),
	(152, 1303600000, 'Gentle steps to better sleep.', '<p>Move your chair a little further from the crib every few nights until your baby falls asleep alone.</p>', 'The Parenting Post', 'http://127.0.0.1:8089/blogs/sleep.html'),
	(161, 1303700000, 'Films the whole family enjoys.', '<p>Pick a film everyone can watch and let the kids make the popcorn.</p>', 'Pop Culture', 'http://127.0.0.1:8089/blogs/movies.html'),
	(162, 1303800000, 'Sing along in the car.', '<p>Simple songs with actions keep long drives cheerful.</p>', 'Pop Culture', 'http://127.0.0.1:8089/blogs/songs.html');
