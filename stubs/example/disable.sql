-- Example input of a second start on the same databases, after example.sql has run: the config set to restoring (3)
-- and a sharddisable task, which brings the rows of demo_bill back into t_demo_bill, t_demo_bill_l, t_demo_billentry.
update t_cbs_shard_config set fconfigstatus = '3' where fid = 1;
insert into t_cbs_shard_task (fid, fentitynumber, ftasktype, ftasknode, ftaskstatus, fwarningstatus, fcount, fcreatetime,
  ftotal_record, fmoving_record, fconfigid, fversion)
values (11, 'demo_bill', 'sharddisable', 'clustertblock', '0', '0', 0, current_timestamp, 0, 0, 1, 0);
