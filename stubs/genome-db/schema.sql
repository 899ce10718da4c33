-- Stand-in for the UCSC genome MySQL server's schema: the tables dbData.DataQuery reads,
-- with columns in UCSC order (DataQuery reads some by position, e.g. SELECT * FROM refGene).
-- Columns are nullable so a row names only the columns it needs.
-- No rows: tests and tries insert their own. Loaded into hg18, hg19, mm8 and mm9 by start.sh.

CREATE TABLE IF NOT EXISTS refGene (
  bin smallint unsigned,
  name varchar(255),
  chrom varchar(255),
  strand char(1),
  txStart int unsigned,
  txEnd int unsigned,
  cdsStart int unsigned,
  cdsEnd int unsigned,
  exonCount int unsigned,
  exonStarts longblob,
  exonEnds longblob,
  score int,
  name2 varchar(255),
  cdsStartStat enum('none','unk','incmpl','cmpl'),
  cdsEndStat enum('none','unk','incmpl','cmpl'),
  exonFrames longblob,
  KEY chrom (chrom, bin),
  KEY name (name),
  KEY name2 (name2)
);

CREATE TABLE IF NOT EXISTS refLink (
  name varchar(255),
  product varchar(255),
  mrnaAcc varchar(255),
  protAcc varchar(255),
  geneName int unsigned,
  prodName int unsigned,
  locusLinkId int unsigned,
  omimId int unsigned,
  PRIMARY KEY (mrnaAcc)
);

CREATE TABLE IF NOT EXISTS knownGene (
  name varchar(255),
  chrom varchar(255),
  strand char(1),
  txStart int unsigned,
  txEnd int unsigned,
  cdsStart int unsigned,
  cdsEnd int unsigned,
  exonCount int unsigned,
  exonStarts longblob,
  exonEnds longblob,
  proteinID varchar(40),
  alignID varchar(255),
  KEY name (name),
  KEY chrom (chrom, txStart)
);

CREATE TABLE IF NOT EXISTS knownToRefSeq (
  name varchar(255),
  value varchar(255),
  PRIMARY KEY (name)
);

CREATE TABLE IF NOT EXISTS chromInfo (
  chrom varchar(255),
  size int unsigned,
  fileName varchar(255),
  PRIMARY KEY (chrom)
);

-- hg18 layout: no bin column, so chrom is column 1 and length column 5
CREATE TABLE IF NOT EXISTS cpgIslandExt (
  chrom varchar(255),
  chromStart int unsigned,
  chromEnd int unsigned,
  name varchar(255),
  length int unsigned,
  cpgNum int unsigned,
  gcNum int unsigned,
  perCpg float,
  perGc float,
  obsExp float,
  KEY chrom (chrom, chromStart)
);

CREATE TABLE IF NOT EXISTS wgRna (
  bin smallint unsigned,
  chrom varchar(255),
  chromStart int unsigned,
  chromEnd int unsigned,
  name varchar(255),
  score int unsigned,
  strand char(1),
  thickStart int unsigned,
  thickEnd int unsigned,
  type varchar(255),
  KEY chrom (chrom, bin)
);

CREATE TABLE IF NOT EXISTS chr1_rmskRM327 (
  bin smallint unsigned,
  swScore int unsigned,
  milliDiv int unsigned,
  milliDel int unsigned,
  milliIns int unsigned,
  genoName varchar(255),
  genoStart int unsigned,
  genoEnd int unsigned,
  genoLeft int,
  strand char(1),
  repName varchar(255),
  repClass varchar(255),
  repFamily varchar(255),
  repStart int,
  repEnd int,
  repLeft int,
  id char(1),
  KEY genoStart (genoStart)
);

CREATE TABLE IF NOT EXISTS affyMOE430 (
  bin smallint unsigned,
  matches int unsigned,
  misMatches int unsigned,
  repMatches int unsigned,
  nCount int unsigned,
  qNumInsert int unsigned,
  qBaseInsert int unsigned,
  tNumInsert int unsigned,
  tBaseInsert int unsigned,
  strand char(2),
  qName varchar(255),
  qSize int unsigned,
  qStart int unsigned,
  qEnd int unsigned,
  tName varchar(255),
  tSize int unsigned,
  tStart int unsigned,
  tEnd int unsigned,
  blockCount int unsigned,
  blockSizes longblob,
  qStarts longblob,
  tStarts longblob,
  KEY qName (qName)
);
