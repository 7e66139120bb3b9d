-- Schema of the NASS county crop statistics that QueryPGSQL reads (database nassstat).
CREATE TABLE IF NOT EXISTS crop (
	Year integer,
	State text,
	County text,
	Commodity text,
	Planted bigint,
	Harvested bigint,
	Yield numeric,
	Production bigint,
	StFips integer,
	CoFips integer,
	CommCode text
);
