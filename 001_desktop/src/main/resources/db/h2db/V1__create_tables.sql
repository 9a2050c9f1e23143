-- Enums are stored by name (the repair tool deletes last_status = 'FINISHED').
CREATE TABLE record (
    id                          VARCHAR(255) NOT NULL PRIMARY KEY,
    type                        VARCHAR(32)  NOT NULL,
    name                        VARCHAR,
    title                       VARCHAR,
    artist                      VARCHAR,
    album                       VARCHAR,
    genre                       VARCHAR,
    comment                     VARCHAR,
    artwork                     BLOB,
    last_status                 VARCHAR(16)  NOT NULL,
    finish_time                 TIME,
    start_time                  TIME,
    recording_date              DATE,
    file_name                   VARCHAR,
    is_sunday                   BOOLEAN,
    is_monday                   BOOLEAN,
    is_tuesday                  BOOLEAN,
    is_wednesday                BOOLEAN,
    is_thursday                 BOOLEAN,
    is_friday                   BOOLEAN,
    is_saturday                 BOOLEAN,
    commencement                DATE,
    period                      DATE,
    channel_code                VARCHAR,
    channel_name                VARCHAR,
    area_code                   VARCHAR,
    broadcaster_code            VARCHAR,
    m3u8                        VARCHAR,
    updated_at                  TIMESTAMP,
    run_when_complete_recording VARCHAR(16)
);

CREATE TABLE favorite (
    id      VARCHAR(255) NOT NULL PRIMARY KEY,
    code    VARCHAR,
    name    VARCHAR,
    area_id VARCHAR
);
