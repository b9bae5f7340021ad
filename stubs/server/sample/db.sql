-- Sample site database served by the content-server stand-in (schema as IxviLioDb reads it).
PRAGMA foreign_keys = OFF;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE system_control (
  MuseumId        TEXT PRIMARY KEY,
  db_version      TEXT,
  content_version TEXT
);
CREATE TABLE museum (
  _id                  TEXT PRIMARY KEY,
  MuseumName           TEXT,
  MuseumDesc           TEXT NOT NULL DEFAULT 'N',
  LabelId              TEXT NOT NULL DEFAULT '*',
  MuseumProperty       TEXT NOT NULL DEFAULT 'N,N,N',
  Longitude            TEXT,
  Latitude             TEXT,
  Radius               TEXT,
  iBeaconEnable        TEXT NOT NULL DEFAULT 'N',
  iBeaconUUID          TEXT,
  iBeaconRadius        INTEGER,
  AREnable             TEXT NOT NULL DEFAULT 'N',
  GuideBannerAdEnable  TEXT NOT NULL DEFAULT 'N',
  ListBannerAdEnable   TEXT NOT NULL DEFAULT 'N',
  InterstitialAdEnable TEXT NOT NULL DEFAULT 'N',
  BannerAdId           TEXT,
  InterstitialAdId     TEXT
);
CREATE TABLE museum_lang (
  MuseumId TEXT NOT NULL REFERENCES museum(_id),
  LangId   TEXT NOT NULL,
  Sort     INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (MuseumId, LangId)
);
CREATE TABLE museum_ssid (
  MuseumId TEXT NOT NULL REFERENCES museum(_id),
  ssid     TEXT NOT NULL,
  ssid_ip  TEXT,
  level    INTEGER,
  pskey    TEXT,
  PRIMARY KEY (MuseumId, ssid)
);
CREATE TABLE content (
  ContentId       TEXT NOT NULL,
  MuseumId        TEXT NOT NULL REFERENCES museum(_id),
  Udate           TEXT,
  Longitude       TEXT,
  Latitude        TEXT,
  Radius          TEXT,
  ShowAllGPS      TEXT NOT NULL DEFAULT 'N',
  Major           INTEGER,
  Minor           INTEGER,
  iBeaconRadius   INTEGER,
  LogoX           INTEGER NOT NULL DEFAULT -1,
  LogoY           INTEGER NOT NULL DEFAULT -1,
  ShowLocationMap TEXT NOT NULL DEFAULT 'N',
  PRIMARY KEY (MuseumId, ContentId)
);
CREATE INDEX content_beacon ON content (MuseumId, Major, Minor);
CREATE TABLE content_tag (
  MuseumID  TEXT NOT NULL,
  ContentId TEXT NOT NULL,
  TagId     TEXT NOT NULL,
  PRIMARY KEY (MuseumID, TagId),
  FOREIGN KEY (MuseumID, ContentId) REFERENCES content (MuseumId, ContentId)
);
CREATE INDEX content_tag_obj ON content_tag (MuseumID, ContentId);
CREATE TABLE content_lang (
  MuseumId    TEXT NOT NULL,
  ContentId   TEXT NOT NULL,
  LangId      TEXT NOT NULL,
  ContentName TEXT,
  PRIMARY KEY (MuseumId, ContentId, LangId),
  FOREIGN KEY (MuseumId, ContentId) REFERENCES content (MuseumId, ContentId)
);
CREATE TABLE button_lang (
  MuseumId    TEXT NOT NULL REFERENCES museum(_id),
  ButtonId    TEXT NOT NULL,
  LangId      TEXT NOT NULL,
  ButtonName  TEXT,
  ButtonColor TEXT,
  PRIMARY KEY (MuseumId, ButtonId, LangId)
);
CREATE TABLE email_lang (
  EmailId TEXT NOT NULL, MuseumId TEXT NOT NULL REFERENCES museum(_id), LangId TEXT NOT NULL,
  EmailName TEXT, EmailTo TEXT, EmailSubject TEXT, EmailBody TEXT,
  Name1 TEXT, Value1 TEXT, Name2 TEXT, Value2 TEXT, Name3 TEXT, Value3 TEXT, Name4 TEXT, Value4 TEXT,
  PRIMARY KEY (EmailId, MuseumId, LangId)
);
CREATE TABLE activity (
  ActivityId   TEXT PRIMARY KEY,
  ActivityName TEXT,
  SDate        TEXT NOT NULL,
  Edate        TEXT NOT NULL,
  LabelId      TEXT
);
CREATE TABLE activity_content (
  ActivityId TEXT NOT NULL REFERENCES activity(ActivityId),
  ContentId  TEXT NOT NULL,
  MuseumId   TEXT NOT NULL,
  PRIMARY KEY (ActivityId, MuseumId, ContentId),
  FOREIGN KEY (MuseumId, ContentId) REFERENCES content (MuseumId, ContentId)
);
CREATE INDEX activity_content_obj ON activity_content (MuseumId, ContentId);
CREATE TABLE activity_lang (
  ActivityId     TEXT NOT NULL REFERENCES activity(ActivityId),
  LangId         TEXT NOT NULL,
  ActivityName   TEXT, ActivityDesc TEXT, ActivityFinish TEXT,
  PRIMARY KEY (ActivityId, LangId)
);
CREATE TABLE micro_location (
  MLId     TEXT NOT NULL,
  MuseumId TEXT NOT NULL REFERENCES museum(_id),
  Major    INTEGER NOT NULL,
  Minor    INTEGER NOT NULL,
  Radius   INTEGER,
  PRIMARY KEY (MuseumId, Major, Minor)
);

INSERT INTO system_control VALUES ('1008001', '20260115', '20260115');
INSERT INTO system_control VALUES ('1008002', '20260115', '20260115');
INSERT INTO museum (_id, MuseumName, MuseumDesc, LabelId, MuseumProperty, Longitude, Latitude, Radius, iBeaconEnable, iBeaconUUID, iBeaconRadius,
  GuideBannerAdEnable, ListBannerAdEnable, InterstitialAdEnable, BannerAdId, InterstitialAdId)
  VALUES ('1008001', 'Harbour Museum', 'Y', 'A01', 'N,N,Y', '121.5654', '25.0330', 300, 'Y', 'E2C56DB5DFFB48D2B060D0F5A71096E0', 5,
  'Y', 'Y', 'Y', 'banner-unit-1', 'interstitial-unit-1');
INSERT INTO museum (_id, MuseumName, MuseumDesc, LabelId, MuseumProperty, Longitude, Latitude, Radius)
  VALUES ('1008002', 'Hill Trail', 'Y', 'A01', 'N,N,N', '121.5654', '25.0420', 300);
INSERT INTO museum_lang VALUES ('1008001', 'tw', 1), ('1008001', 'en', 2), ('1008001', 'signlanguage', 3), ('1008002', 'en', 1);
INSERT INTO content (ContentId, MuseumId, Udate) VALUES
  ('000000', '1008001', '2026-01-15 10:00:00'), ('000001', '1008001', '2026-01-15 10:00:00'),
  ('000002', '1008001', '2026-01-15 10:00:00'), ('000003', '1008001', '2026-01-15 10:00:00'),
  ('000004', '1008001', '2026-01-15 10:00:00'), ('111111', '1008001', '2026-01-15 10:00:00'),
  ('222222', '1008001', '2026-01-15 10:00:00'), ('000000', '1008002', '2026-01-15 10:00:00');
INSERT INTO content (ContentId, MuseumId, Udate, Longitude, Latitude, Radius, ShowAllGPS, Major, Minor, iBeaconRadius, LogoX, LogoY, ShowLocationMap) VALUES
  ('1000001', '1008001', '2026-01-15 10:00:00', '121.5655', '25.0331', 30, 'N', 1, 1, 5, 100, 80, 'N'),
  ('1000002', '1008001', '2026-01-15 10:00:00', '121.5660', '25.0335', 30, 'Y', 1, 2, 5, 200, 150, 'N'),
  ('1000003', '1008001', '2026-01-15 10:00:00', NULL, NULL, NULL, 'N', 1, 3, 5, 240, 60, 'Y'),
  ('2000001', '1008002', '2026-01-15 10:00:00', NULL, NULL, NULL, 'N', NULL, NULL, NULL, -1, -1, 'N');
INSERT INTO content_tag VALUES ('1008001', '1000001', '0001'), ('1008001', '1000002', '0002'), ('1008001', '1000003', '0003'), ('1008002', '2000001', '0001');
INSERT INTO content_lang VALUES
  ('1008001', '000000', 'tw', '港灣博物館'), ('1008001', '000000', 'en', 'Harbour Museum'),
  ('1008001', '1000001', 'tw', '古船'), ('1008001', '1000001', 'en', 'Old Ship'),
  ('1008001', '1000002', 'tw', '燈塔'), ('1008001', '1000002', 'en', 'Lighthouse'),
  ('1008001', '1000003', 'tw', '航海圖'), ('1008001', '1000003', 'en', 'Sea Chart'),
  ('1008002', '000000', 'en', 'Hill Trail'), ('1008002', '2000001', 'en', 'Viewpoint');
INSERT INTO button_lang VALUES
  ('1008001', '000001', 'tw', '簡介', '#185ba7'), ('1008001', '000001', 'en', 'About', '#185ba7'),
  ('1008001', '000002', 'tw', '服務', '#185ba7'), ('1008001', '000002', 'en', 'Services', '#185ba7'),
  ('1008001', '000003', 'tw', '平面圖', '#2e7d32'), ('1008001', '000003', 'en', 'Floor plan', '#2e7d32'),
  ('1008001', '000004', 'tw', '使用說明', '#6a1b9a'), ('1008001', '000004', 'en', 'How to use', '#6a1b9a');
INSERT INTO email_lang VALUES
  ('F01', '1008001', 'tw', '意見', 'guide@example.org', '意見回饋', '對「$name」的意見', '姓名', '', '意見', '', NULL, NULL, NULL, NULL),
  ('F01', '1008001', 'en', 'Comment', 'guide@example.org', 'Feedback', 'Your comment on $name', 'Name', '', 'Comment', '', NULL, NULL, NULL, NULL);
INSERT INTO activity VALUES ('A001', 'Ship hunt', '2024-01-01 00:00:00', '2036-12-31 23:59:59', 'A01');
INSERT INTO activity VALUES ('A002', 'Old hunt', '2020-01-01 00:00:00', '2020-12-31 23:59:59', 'A01');
INSERT INTO activity_content VALUES ('A001', '1000001', '1008001'), ('A001', '1000002', '1008001'), ('A002', '1000001', '1008001');
INSERT INTO activity_lang VALUES
  ('A001', 'tw', '尋船', '找到古船與燈塔', '請到服務台兌換'), ('A001', 'en', 'Ship hunt', 'Find the ship and the lighthouse', 'Show this page at the desk'),
  ('A002', 'tw', '舊活動', '已結束', ''), ('A002', 'en', 'Old hunt', 'Ended', '');
INSERT INTO micro_location VALUES ('ML01', '1008001', 1, 11, 150), ('ML02', '1008001', 1, 12, 150), ('ML02', '1008001', 1, 13, 150);
-- Route guide (site 999): map 01 with two stops; tag xx00 is the map itself.
INSERT INTO museum (_id, MuseumName, MuseumDesc, LabelId) VALUES ('999', 'Routes', 'N', '/');
INSERT INTO content (ContentId, MuseumId, Udate) VALUES ('000000', '999', '2026-01-15 10:00:00'),
  ('9990100', '999', '2026-01-15 10:00:00'), ('9990101', '999', '2026-01-15 10:00:00'), ('9990102', '999', '2026-01-15 10:00:00');
INSERT INTO content_tag VALUES ('999', '9990100', '0100'), ('999', '9990101', '0101'), ('999', '9990102', '0102');
INSERT INTO content_lang VALUES ('999', '9990100', 'en', 'Harbour walk'), ('999', '9990101', 'en', 'Old gate'), ('999', '9990102', 'en', 'Fish market');
