-- Configuration of Debian's prosody XMPP server for the app's shipment group chats.
-- A template: @PORT@ and @DIR@ are filled in by whoever starts it (the chat tests write
-- target/prosody/prosody.cfg.lua from it; .ci/run only installs prosody). Listens on
-- 127.0.0.1 only; clients sign in anonymously on the host "localhost"; multi-user chat
-- rooms live on "conference.localhost".
run_as_root = true
daemonize = false
certificates = "@DIR@"
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { { levels = { min = "info" }, to = "file", filename = "@DIR@/prosody.log" } }

interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
s2s_ports = { }
c2s_require_encryption = false

modules_enabled = { "roster", "saslauth", "disco", "ping" }
modules_disabled = { "s2s", "tls", "posix" }

VirtualHost "localhost"
    authentication = "anonymous"

Component "conference.localhost" "muc"
