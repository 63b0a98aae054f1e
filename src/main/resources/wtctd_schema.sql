-- The attendance period totals, their extension table and the four tables the upgrade services
-- fill, with the columns the services' statements use.
CREATE TABLE IF NOT EXISTS t_wtctd_attperiodtotal (
    fid bigint PRIMARY KEY,
    fpersonid bigint,
    forgid bigint,
    fcompanyvid bigint,
    fpositionvid bigint,
    fdepartmentvid bigint,
    fjobvid bigint,
    fversion integer,
    fmodifierid bigint,
    fmodifytime timestamp,
    fperattperiodid bigint,
    fattperattperiodid bigint,
    fperperiodbegindate timestamp,
    fperperiodenddate timestamp,
    fishis char(1),
    fattitemtype varchar(50),
    fattitemvid bigint,
    fattitemid bigint,
    fvalue numeric
);

CREATE TABLE IF NOT EXISTS t_wtctd_attperiodtotal_a (
    fid bigint PRIMARY KEY,
    fmanagescopevid bigint,
    faffiliateadminorgvid bigint,
    fattfileid bigint,
    fattfilevid bigint
);

CREATE TABLE IF NOT EXISTS t_wtctd_atttotalbase (
    fid bigint PRIMARY KEY,
    fpersonid bigint,
    forgid bigint,
    fcompanyvid bigint,
    fpositionvid bigint,
    fdepartmentvid bigint,
    fjobvid bigint,
    fcalculatedate timestamp,
    fversion integer,
    fmanagescopevid bigint,
    faffiliateadminorgvid bigint,
    freckonerid bigint,
    fattfileid bigint,
    fattfilevid bigint,
    fperattperiodid bigint,
    fattperattperiodid bigint,
    fperperiodbegindate timestamp,
    fperperiodenddate timestamp,
    fcreatetime timestamp
);

CREATE TABLE IF NOT EXISTS t_wtctd_atttotalbasehis (LIKE t_wtctd_atttotalbase INCLUDING ALL);

CREATE TABLE IF NOT EXISTS t_wtctd_atttotaldetail (
    fid bigint PRIMARY KEY,
    fperattperiodid bigint,
    fattitemtype varchar(50),
    fattitemvid bigint,
    fattitemid bigint,
    fvaluelong numeric,
    fmid bigint
);

CREATE TABLE IF NOT EXISTS t_wtctd_atttotaldehis (LIKE t_wtctd_atttotaldetail INCLUDING ALL);
