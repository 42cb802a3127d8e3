create table if not exists t_cbs_shard_config (
	fid bigint not null primary key,
	fentitynumber varchar(100),
	fshardingfields varchar(500),
	fstrategyparams varchar(2000),
	fstrategy varchar(100),
	fconfigstatus varchar(2),
	fversion bigint default 0,
	frwmark varchar(100)
);

create table if not exists t_cbs_shard_task (
	fid bigint not null primary key,
	fentitynumber varchar(100),
	ftasktype varchar(50),
	ftasknode varchar(50),
	ftaskstatus varchar(2),
	fwarningstatus varchar(2) default '0',
	fstarttime timestamp,
	fendtime timestamp,
	fcount int,
	frunnode varchar(200),
	fprogress varchar(2000),
	fprogressdesc varchar(4000),
	fprogresssign clob,
	fcreatetime timestamp,
	fmodifytime timestamp,
	ftotal_record bigint default 0,
	fmoving_record bigint default 0,
	fconfigid bigint,
	fversion int,
	fhost varchar(200),
	frunhost varchar(200),
	fruninstance varchar(50),
	ffastindex varchar(2000),
	flastfastindex varchar(2000)
);

create table if not exists t_cbs_shard_progress (
	fid bigint not null primary key,
	ftaskid bigint,
	fentitynumber varchar(100),
	fshard_table varchar(200),
	fshard_total_record bigint default 0,
	fshard_moving_record bigint default 0,
	fshard_index bigint,
	fcreatetime timestamp,
	fmodifytime timestamp,
	ftaskstatus varchar(2),
	fstarttime timestamp,
	fendtime timestamp,
	fprogresssign clob,
	foriginalroute varchar(100) default ' ',
	ftargetroute varchar(100) default ' '
);

create table if not exists t_cbs_shard_splittask (
	fid bigint not null primary key,
	ftaskid bigint,
	fentitynumber varchar(100),
	fnum int,
	fheadpk varchar(200),
	ftailpk varchar(200),
	ftotalcount bigint,
	ftaskstatus varchar(2),
	fremark varchar(2000),
	fstarttime timestamp,
	fendtime timestamp,
	fprogresssign clob,
	fcreatetime timestamp,
	fmodifytime timestamp
);

create table if not exists t_cbs_shard_detail (
	fid bigint not null primary key,
	fname varchar(200),
	fentitynumber varchar(100),
	ftablename varchar(200),
	fshardfield varchar(2000),
	fshardproperties varchar(2000),
	findexfield varchar(2000),
	findexproperties varchar(2000),
	fparenttable varchar(200),
	fjoinfield varchar(100),
	fparentfield varchar(100),
	fatrribute varchar(50),
	fdbroutekey varchar(100),
	flevel int,
	fcreatetime timestamp,
	fupdatetime timestamp
);

create table if not exists t_cbs_shard_log (
	fid bigint not null primary key,
	ftaskid bigint,
	fentitynumber varchar(100),
	foperationlog varchar(2000),
	fprogresstype varchar(100),
	fcreatetime timestamp
);

create table if not exists t_cbs_shard_fast_index (
	fid bigint not null primary key,
	fentitynumber varchar(100),
	fconfigid bigint,
	ffastindex varchar(2000),
	flastfastindex varchar(2000),
	foperationlog varchar(2000),
	fstatus varchar(2),
	frwmark varchar(100)
);

create table if not exists t_cbs_shard_archi (
	fid bigint not null primary key,
	fentitynumber varchar(100),
	fconfigid bigint,
	fstatus varchar(2),
	farchivefield varchar(100),
	foperationlog varchar(2000),
	fversion bigint,
	frwmark varchar(100)
);

create table if not exists t_cbs_shard_archi_route (
	fid bigint not null primary key,
	fversion bigint,
	farchiconfigid bigint,
	fentitynumber varchar(100),
	findex bigint,
	foriginaltable varchar(200),
	fshardtable varchar(200),
	foriginal_route varchar(100),
	ftarget_route varchar(100),
	fstatus varchar(2),
	farchivefield varchar(100)
);

create table if not exists t_cbs_shard_archi_condi (
	fid bigint
);

create table if not exists t_cbs_shard_archikanban (
	fid bigint not null primary key,
	fconfigid bigint,
	fcreatetime timestamp,
	fmodifytime timestamp,
	fentitynumber varchar(100),
	flastexectime timestamp,
	farchiconfig bigint
);

create table if not exists t_cbs_shard_archikanbanrd (
	fid bigint,
	fentryid bigint not null primary key,
	fseq int,
	fshardtable varchar(200),
	froute varchar(100),
	ftabletype varchar(50)
);

create table if not exists t_cbs_shard_metric (
	fid bigint not null primary key
);
