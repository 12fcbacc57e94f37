// Runs the bundled calculator page under jsdom with a stand-in SirinAndroid bridge.
const test = require("node:test"), assert = require("node:assert");
const { JSDOM } = require("jsdom");
const summary = "Ledbox 100 x 50 cm: 0.50 m², toplam 250.00";
const html = require("fs").readFileSync(__dirname + "/../../main/assets/index.html", "utf8");

function open(copied) {
  return new JSDOM(html, { runScripts: "dangerously", url: "https://ledboxlite.invalid/", beforeParse(w) {
    Object.entries({ w: "100", h: "50", p: "500" }).forEach(([k, v]) => w.localStorage.setItem(k, v));
    w.SirinAndroid = { copyText: t => (copied.push(t), true), shareWhatsapp: () => false };
  } }).window;
}

test("works out the restored inputs and copies the summary", () => {
  const copied = [], d = open(copied).document, $ = id => d.getElementById(id);
  assert.strictEqual($("area").textContent, "0.50");
  assert.strictEqual($("total").textContent, "250.00");
  assert.strictEqual($("summary").textContent, summary);
  $("copy").click();
  assert.deepStrictEqual(copied, [summary]);
  assert.strictEqual($("status").textContent, "Kopyalandı.");
  $("share").click();
  assert.strictEqual($("status").textContent, "Paylaşılamadı.");
});

test("an empty input gives no result and nothing to copy", () => {
  const w = open([]), $ = id => w.document.getElementById(id);
  $("w").value = "";
  $("w").dispatchEvent(new w.Event("input", { bubbles: true }));
  assert.strictEqual($("area").textContent, "-");
  assert.ok($("copy").disabled && $("share").disabled);
  assert.strictEqual(w.localStorage.getItem("w"), "");
});
