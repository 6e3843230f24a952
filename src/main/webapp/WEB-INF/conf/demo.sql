-- Example data of the "demo" data source, run once when its database is new.
-- Oracle SQL; one statement per ";" at line end. SRID 8307: longitude/latitude.

-- Styles
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('C.RED', 'COLOR', 'red area',
  '<svg width="1in" height="1in"><g class="color" style="stroke:#000000;fill:#ff0000;stroke-width:1"><rect width="50" height="50"/></g></svg>');
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('C.BLUE', 'COLOR', 'blue area',
  '<svg width="1in" height="1in"><g class="color" style="stroke:#000000;fill:#0000ff;stroke-width:1"><rect width="50" height="50"/></g></svg>');
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('L.ROAD', 'LINE', 'green road',
  '<svg width="1in" height="1in"><g class="line" style="fill:#00ff00;stroke-width:4"><line class="base"/></g></svg>');
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('M.CITY', 'MARKER', 'yellow city',
  '<svg width="1in" height="1in"><g class="marker" style="stroke:#000000;fill:#ffff00;width:10;height:10"><circle r="5"/></g></svg>');
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('T.NAME', 'TEXT', 'black name',
  '<svg width="1in" height="1in"><g class="text" style="font-family:Dialog;font-size:12;fill:#000000"><text>Name</text></g></svg>');

-- Feature tables
CREATE TABLE DEMO_AREAS (ID NUMBER PRIMARY KEY, NAME VARCHAR2(64), GEOM SDO_GEOMETRY);
INSERT INTO DEMO_AREAS VALUES (1, 'Red square',
  SDO_GEOMETRY(2003, 8307, NULL, SDO_ELEM_INFO_ARRAY(1, 1003, 1), SDO_ORDINATE_ARRAY(0, 0, 20, 0, 20, 20, 0, 20, 0, 0)));

CREATE TABLE DEMO_LAKES (ID NUMBER PRIMARY KEY, NAME VARCHAR2(64), GEOM SDO_GEOMETRY);
INSERT INTO DEMO_LAKES VALUES (1, 'Blue square',
  SDO_GEOMETRY(2003, 8307, NULL, SDO_ELEM_INFO_ARRAY(1, 1003, 1), SDO_ORDINATE_ARRAY(-60, -30, -40, -30, -40, -10, -60, -10, -60, -30)));

CREATE TABLE DEMO_ROADS (ID NUMBER PRIMARY KEY, NAME VARCHAR2(64), GEOM SDO_GEOMETRY);
INSERT INTO DEMO_ROADS VALUES (1, 'Green road',
  SDO_GEOMETRY(2002, 8307, NULL, SDO_ELEM_INFO_ARRAY(1, 2, 1), SDO_ORDINATE_ARRAY(-100, 40, 100, 40)));

CREATE TABLE DEMO_CITIES (ID NUMBER PRIMARY KEY, NAME VARCHAR2(64), GEOM SDO_GEOMETRY);
INSERT INTO DEMO_CITIES VALUES (1, 'City A', SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(100, -30, NULL), NULL, NULL));
INSERT INTO DEMO_CITIES VALUES (2, 'City B', SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(120, -35, NULL), NULL, NULL));
INSERT INTO DEMO_CITIES VALUES (3, 'City C', SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(140, -25, NULL), NULL, NULL));

-- Themes
INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) VALUES ('DEMO_AREAS', 'areas', 'DEMO_AREAS', 'GEOM',
  '<styling_rules key_column="ID"><hidden_info><field column="NAME" name="Name"/></hidden_info><rule><features style="C.RED"></features><label column="NAME" style="T.NAME"/></rule></styling_rules>');
INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) VALUES ('DEMO_LAKES', 'lakes', 'DEMO_LAKES', 'GEOM',
  '<styling_rules key_column="ID"><hidden_info><field column="NAME" name="Name"/></hidden_info><rule><features style="C.BLUE"></features><label column="NAME" style="T.NAME"/></rule></styling_rules>');
INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) VALUES ('DEMO_ROADS', 'roads', 'DEMO_ROADS', 'GEOM',
  '<styling_rules key_column="ID"><hidden_info><field column="NAME" name="Name"/></hidden_info><rule><features style="L.ROAD"></features><label column="NAME" style="T.NAME"/></rule></styling_rules>');
INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) VALUES ('DEMO_CITIES', 'cities', 'DEMO_CITIES', 'GEOM',
  '<styling_rules key_column="ID"><hidden_info><field column="NAME" name="Name"/></hidden_info><rule><features style="M.CITY"></features><label column="NAME" style="T.NAME"/></rule></styling_rules>');

-- Tiles table of the tile layer stored in the database
CREATE TABLE DEMO_TILES (TILE_LAYER VARCHAR2(64), ZOOM_LEVEL NUMBER, X NUMBER, Y NUMBER, MODIFIED TIMESTAMP, DATA BLOB);
CREATE INDEX DEMO_TILES_IDX ON DEMO_TILES (TILE_LAYER, ZOOM_LEVEL, X, Y);

-- Tile layer stored in the database
-- A tile layer of the base map kept in the database, with its tiles in DEMO_TILES
INSERT INTO USER_SDO_CACHED_MAPS VALUES ('DEMO_DB_MAP', '', 'DEMO_TILES', 'YES', 'YES',
  '<map_tile_layer name="DEMO_DB_MAP" image_format="PNG"><internal_map_source bgcolor="#c0d0e0"/><coordinate_system srid="8307" minX="-180" minY="-90" maxX="180" maxY="90"/><tile_image width="256" height="256"/><zoom_levels levels="3" min_tile_width="45" max_tile_width="180"/></map_tile_layer>',
  'DEMO_MAP', NULL);

-- Base map (last: a base map marks the example data as loaded)
INSERT INTO USER_SDO_MAPS (NAME, DESCRIPTION, DEFINITION) VALUES ('DEMO_MAP', 'demo base map',
  '<map_definition><theme name="DEMO_AREAS"/><theme name="DEMO_LAKES"/><theme name="DEMO_ROADS"/><theme name="DEMO_CITIES"/></map_definition>');
