-- The network database. The build turns this file into the asset moscow1 with sqlite3.
-- A small part of the network: some real stations of eight lines, in their real order, with
-- approximate coordinates. A station's position on a line counts the stations of that line in
-- this file (1..N, round the ring on a circle line); '' where the station is not on that line.
-- Global.circleL5count, circleL11count and circleL14count hold N of e1, m1 and f1, and
-- Global.underconsLines the line under construction, r1.

CREATE TABLE lines (line TEXT, name TEXT, nameru TEXT, branfrom TEXT, branto TEXT, include TEXT, shortname TEXT);
INSERT INTO lines VALUES
('a1', 'Sokolnicheskaya', 'Сокольническая', '1', '7', 'ON', '1'),
('e1', 'Koltsevaya (circle)', 'Кольцевая', '7', '19', 'ON', '5'),
('g1', 'Kaluzhsko-Rizhskaya', 'Калужско-Рижская', '8', '14', 'ON', '6'),
('h1', 'Tagansko-Krasnopresnenskaya', 'Таганско-Краснопресненская', '15', '17', 'ON', '7'),
('m1', 'Bolshaya Koltsevaya (Big Circle)', 'Большая кольцевая', '21', '9', 'ON', '11'),
('o1', 'Monorail', 'Монорельс', '22', '23', 'OFF', '13'),
('f1', 'Moscow Central Circle', 'Московское центральное кольцо', '8', '21', 'ON', '14'),
('r1', 'Rublyovo-Arkhangelskaya', 'Рублёво-Архангельская', '21', '24', 'ON', '17');

CREATE TABLE stations (stn TEXT, name TEXT, nameru TEXT, latitude TEXT, longitude TEXT, zone TEXT, x TEXT, y TEXT, live TEXT,
    a1 TEXT, e1 TEXT, g1 TEXT, h1 TEXT, m1 TEXT, o1 TEXT, f1 TEXT, r1 TEXT);
INSERT INTO stations VALUES
--stn  name                           nameru                       latitude   longitude  zone x   y  live a1   e1   g1   h1   m1   o1   f1   r1
('1',  'Bulvar Rokossovskogo',        'Бульвар Рокоссовского',     '55.8148', '37.7342', '', '', '', 'Y', '1', '',  '',  '',  '',  '',  '2', ''),
('2',  'Sokolniki',                   'Сокольники',                '55.7893', '37.6799', '', '', '', 'Y', '2', '',  '',  '',  '4', '',  '',  ''),
('3',  'Komsomolskaya',               'Комсомольская',             '55.7744', '37.6548', '', '', '', 'Y', '3', '4', '',  '',  '',  '',  '',  ''),
('4',  'Chistye Prudy',               'Чистые пруды',              '55.7650', '37.6384', '', '', '', 'Y', '4', '',  '5', '',  '',  '',  '',  ''),
('5',  'Lubyanka',                    'Лубянка',                   '55.7597', '37.6251', '', '', '', 'Y', '5', '',  '',  '',  '',  '',  '',  ''),
('6',  'Okhotny Ryad',                'Охотный Ряд',               '55.7575', '37.6156', '', '', '', 'Y', '6', '',  '',  '',  '',  '',  '',  ''),
('7',  'Park Kultury',                'Парк культуры',             '55.7353', '37.5931', '', '', '', 'Y', '7', '1', '',  '',  '',  '',  '',  ''),
('8',  'Botanichesky Sad',            'Ботанический сад',          '55.8446', '37.6378', '', '', '', 'Y', '',  '',  '1', '',  '',  '',  '1', ''),
('9',  'Rizhskaya',                   'Рижская',                   '55.7925', '37.6361', '', '', '', 'Y', '',  '',  '2', '',  '5', '',  '',  ''),
('10', 'Prospekt Mira',               'Проспект Мира',             '55.7796', '37.6334', '', '', '', 'Y', '',  '5', '3', '',  '',  '',  '',  ''),
('11', 'Sukharevskaya',               'Сухаревская',               '55.7723', '37.6329', '', '', '', 'Y', '',  '',  '4', '',  '',  '',  '',  ''),
('12', 'Turgenevskaya',               'Тургеневская',              '55.7654', '37.6367', '', '', '', 'Y', '4', '',  '5', '',  '',  '',  '',  ''),
('13', 'Kitay-Gorod',                 'Китай-город',               '55.7564', '37.6319', '', '', '', 'Y', '',  '',  '6', '2', '',  '',  '',  ''),
('14', 'Oktyabrskaya',                'Октябрьская',               '55.7293', '37.6112', '', '', '', 'Y', '',  '2', '7', '',  '',  '',  '',  ''),
('15', 'Pushkinskaya',                'Пушкинская',                '55.7657', '37.6045', '', '', '', 'Y', '',  '',  '',  '1', '',  '',  '',  ''),
('16', 'Taganskaya',                  'Таганская',                 '55.7424', '37.6533', '', '', '', 'Y', '',  '3', '',  '3', '',  '',  '',  ''),
('17', 'Tekstilshchiki',              'Текстильщики',              '55.7090', '37.7317', '', '', '', 'Y', '',  '',  '',  '4', '2', '',  '',  ''),
('18', 'Krasnopresnenskaya',          'Краснопресненская',         '55.7604', '37.5771', '', '', '', 'Y', '',  '6', '',  '',  '',  '',  '',  ''),
('19', 'Kiyevskaya',                  'Киевская',                  '55.7436', '37.5656', '', '', '', 'Y', '',  '7', '',  '',  '',  '',  '',  ''),
('20', 'Nizhegorodskaya',             'Нижегородская',             '55.7323', '37.7283', '', '', '', 'Y', '',  '',  '',  '',  '3', '',  '3', ''),
('21', 'Delovoy Tsentr',              'Деловой центр',             '55.7491', '37.5396', '', '', '', 'Y', '',  '',  '',  '',  '1', '',  '4', '1'),
('22', 'Timiryazevskaya',             'Тимирязевская',             '55.8187', '37.5745', '', '', '', 'Y', '',  '',  '',  '',  '',  '1', '',  ''),
('23', 'Ulitsa Sergeya Eyzenshteyna', 'Улица Сергея Эйзенштейна',  '55.8291', '37.6450', '', '', '', 'Y', '',  '',  '',  '',  '',  '2', '',  ''),
('24', 'Rublyovo-Arkhangelskoye',     'Рублёво-Архангельское',     '55.7800', '37.3000', '', '', '', 'N', '',  '',  '',  '',  '',  '',  '',  '2');

-- Chistye Prudy and Turgenevskaya are one change: each lies on the other's line through the other.
CREATE TABLE viastn (stn TEXT, line TEXT, viastn TEXT);
INSERT INTO viastn VALUES ('4', 'g1', '12'), ('12', 'a1', '4');

-- Where a route may change from fline to tline, one row for each direction.
CREATE TABLE connections (fline TEXT, tline TEXT, constn TEXT);
INSERT INTO connections VALUES
('a1', 'e1', '3'),  ('e1', 'a1', '3'),  ('a1', 'e1', '7'),  ('e1', 'a1', '7'),
('a1', 'g1', '4'),  ('g1', 'a1', '12'), ('a1', 'm1', '2'),  ('m1', 'a1', '2'),
('a1', 'f1', '1'),  ('f1', 'a1', '1'),  ('g1', 'e1', '10'), ('e1', 'g1', '10'),
('g1', 'e1', '14'), ('e1', 'g1', '14'), ('g1', 'h1', '13'), ('h1', 'g1', '13'),
('g1', 'm1', '9'),  ('m1', 'g1', '9'),  ('g1', 'f1', '8'),  ('f1', 'g1', '8'),
('h1', 'e1', '16'), ('e1', 'h1', '16'), ('h1', 'm1', '17'), ('m1', 'h1', '17'),
('m1', 'f1', '20'), ('f1', 'm1', '20'), ('m1', 'f1', '21'), ('f1', 'm1', '21'),
('m1', 'r1', '21'), ('r1', 'm1', '21'), ('f1', 'r1', '21'), ('r1', 'f1', '21');
