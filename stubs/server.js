// Stand-in for the Zixuan chart server (C.URL), which can't be had here.
// A small HTTP server on 127.0.0.1 that does the server's real work for the app: accounts and persons
// kept in memory, charts computed by the npm package iztro and mapped to the app's formats
// (../shared/DESIGN.md), conclusions made from the chart with a small table, points, share codes,
// images and the export. Start: node server.js [port] (default 8765); the app's "server" setting
// then points at http://127.0.0.1:8765/zwserv.
'use strict';
const http = require('http');
const { astro } = require('iztro');

const BRANCHES = '子丑寅卯辰巳午未申酉戌亥';
const STEMS = '甲乙丙丁戊己庚辛壬癸';
const MONTHS = '正二三四五六七八九十冬腊';
const DAYS = '初一初二初三初四初五初六初七初八初九初十十一十二十三十四十五十六十七十八十九二十廿一廿二廿三廿四廿五廿六廿七廿八廿九三十';
const MUTAGENS = '禄权科忌';
const PALACES = ['命宫', '兄弟', '夫妻', '子女', '财帛', '疾厄', '迁移', '交友', '官禄', '田宅', '福德', '父母'];
const THEMES = ['自我', '手足', '感情', '子女', '财运', '健康', '出行', '人际', '事业', '家宅', '心境', '长辈'];
const MINOR_ORDER = ['文昌', '文曲', '左辅', '右弼', '天魁', '天钺', '禄存', '天马', '擎羊', '陀罗', '火星', '铃星', '地空', '地劫'];
// 十干四化 (禄权科忌), the chars as in ZiWeiChartView's table
const STAR_OF = { 廉: '廉贞', 破: '破军', 武: '武曲', 阳: '太阳', 机: '天机', 梁: '天梁', 紫: '紫微', 阴: '太阴', 同: '天同',
  昌: '文昌', 巨: '巨门', 贪: '贪狼', 弼: '右弼', 曲: '文曲', 府: '天府', 辅: '左辅', 相: '天相' };
const SIHUA = ['廉破武阳', '机梁紫阴', '同机昌廉', '阴同机巨', '贪阴弼机', '武贪梁曲', '阳武阴同', '巨阳曲昌', '梁紫辅武', '破巨阴贪'];
const MAJOR_TEXT = {
  紫微: '自尊心强，有领导才能，宜担当主事', 天机: '心思灵活，善于谋划，宜动脑的工作', 太阳: '热心博爱，乐于付出，重名声',
  武曲: '刚毅果断，重实际，善于理财', 天同: '性情温和，知足常乐，人缘佳', 廉贞: '是非分明，个性刚烈，重原则',
  天府: '稳重保守，善于守成，有包容力', 太阴: '细腻温柔，重感情，顾家', 贪狼: '多才多艺，交际广，欲望强',
  巨门: '口才好，善分析，易招是非', 天相: '公正热心，乐于助人，重仪表', 天梁: '有长者风范，能逢凶化吉',
  七杀: '独立果敢，敢于开创', 破军: '勇于变革，一生变动较多' };
const MUTAGEN_TEXT = ['顺遂，有所得', '主动掌控，多有作为', '有名声与贵人', '多阻滞，宜谨慎'];

let nextUid = 1000;
let nextPersonId = 1;
const accounts = new Map([[0, { pwdmd5: '', persons: [], points: 0, pointlog: [] }]]); // 0: guest

// 四化 of each stem under the chart's options (bits 4/8/16/32/64 as in ZiWeiChartView.setSihuaString)
function sihuaTable(option) {
  const t = SIHUA.slice();
  if (option & 4) t[4] = '贪阴阳机';
  if (option & 8) t[6] = '阳武同相';
  if (option & 16) t[6] = '阳武府同';
  if (option & 32) t[6] = '阳武同阴';
  if (option & 64) t[8] = '梁紫府武';
  return t.map((s) => [...s].map((c) => STAR_OF[c]));
}

// birth time corrected to local solar time by longitude: 4 minutes a degree from 120°E
function chart(p) {
  const b = p.Birthinfo;
  const t = new Date(Date.UTC(b.year, b.month - 1, b.day, b.hour, b.minute) + Math.round((p.longlitude - 120) * 4 * 60000));
  const h = t.getUTCHours();
  const timeIndex = h === 0 ? 0 : h === 23 ? 12 : Math.floor((h + 1) / 2);
  const table = sihuaTable(p.option);
  astro.config({ mutagens: { 戊: table[4], 庚: table[6], 壬: table[8] } });
  const date = `${t.getUTCFullYear()}-${t.getUTCMonth() + 1}-${t.getUTCDate()}`;
  return { a: astro.bySolar(date, timeIndex, p.gender === 1 ? '男' : '女', true, 'zh-CN'), timeIndex, table };
}

const starText = (s) => s.name + (s.brightness || '-') + (s.mutagen || '') + ';';
const palaceName = (pal) => (pal.name === '仆役' ? '交友' : pal.name);
const mod12 = (n) => ((n % 12) + 12) % 12;

function starComposition(p) {
  const { a, timeIndex } = chart(p);
  const b = p.Birthinfo;
  const lunar = a.rawDates.lunarDate;
  const last = Math.max(...a.palaces.map((pal) => pal.decadal.range[0]));
  const stars = [];
  for (const pal of a.palaces) {
    const i = BRANCHES.indexOf(pal.earthlyBranch);
    const minors = pal.minorStars.slice().sort((x, y) => MINOR_ORDER.indexOf(x.name) - MINOR_ORDER.indexOf(y.name));
    stars[i] = {
      index: i, type: palaceName(pal), gz: pal.heavenlyStem + pal.earthlyBranch,
      stars1: pal.majorStars.map(starText).join(''), stars2: minors.map(starText).join(''),
      stars3: pal.adjectiveStars.map((s) => s.name + ';').join(''),
      years: pal.decadal.range[0] === last ? null : pal.decadal.range.join('-'),
      boshi: pal.boshi12, jiangqian: pal.jiangqian12, taisui: pal.suiqian12, zhangsheng: pal.changsheng12,
    };
  }
  const hourBranch = BRANCHES[timeIndex % 12];
  const dou = BRANCHES[mod12(BRANCHES.indexOf(hourBranch) - (lunar.lunarMonth - 1))]; // 子年斗君
  return {
    result: 0, paipanOpt: p.option,
    name: `姓名：${p.name} ${p.gender === 1 ? '男' : '女'}`,
    birthday: `陽曆 ${b.year}年${b.month}月${b.day}日${b.hour}時${b.minute}分`,
    birthdayc: `陰曆 ${a.rawDates.chineseDate.yearly.join('')}年${lunar.isLeap ? '闰' : ''}${MONTHS[lunar.lunarMonth - 1]}月`
      + `${DAYS.substr((lunar.lunarDay - 1) * 2, 2)}日${hourBranch}時`,
    extrainfo1: `命主${a.soul} 身主${a.body} 子斗${dou}`,
    extrainfo2: a.fiveElementsClass, stars,
  };
}

// the palace (in PALACES order) where a star sits
function palaceOf(a, star) {
  const pal = a.palaces.find((x) => x.majorStars.concat(x.minorStars).some((s) => s.name === star));
  return pal ? PALACES.indexOf(palaceName(pal)) : -1;
}

// one analysis entry: the stem's 四化 with a text row and a keyword row each
function flyGroup(a, table, stem, label, cidFrom) {
  return table[STEMS.indexOf(stem)].map((star, k) => {
    const pi = palaceOf(a, star);
    const where = pi < 0 ? '' : `入${PALACES[pi]}，${THEMES[pi]}`;
    return { conclusions: [
      { cid: String(cidFrom + k * 2), ctext: `${label}${star}化${MUTAGENS[k]}${where}${MUTAGEN_TEXT[k]}`, keyword: '' },
      { cid: String(cidFrom + k * 2 + 1), ctext: '', keyword: pi < 0 ? MUTAGENS[k] : THEMES[pi] + MUTAGENS[k] },
    ] };
  });
}

function conclusion(p) {
  const { a, table } = chart(p);
  const conclusionall = PALACES.map((name, pi) => {
    const pal = a.palaces.find((x) => palaceName(x) === name);
    const list = pal.majorStars.map((s) => `${s.name}坐${name}：${MAJOR_TEXT[s.name]}`);
    if (!list.length) list.push(`${name}无正曜，借对宫星曜论`);
    for (const s of pal.majorStars.concat(pal.minorStars))
      if (s.mutagen) list.push(`生年${s.name}化${s.mutagen}在${name}：${THEMES[pi]}${MUTAGEN_TEXT[MUTAGENS.indexOf(s.mutagen)]}`);
    return { type: name, conclusions: list.map((ctext, k) => ({ cid: String((pi + 1) * 100 + k), ctext })) };
  });
  const decades = a.palaces.slice().sort((x, y) => x.decadal.range[0] - y.decadal.range[0]);
  const DYConcAll = decades.map((pal, d) => ({
    Seq: `${pal.decadal.range.join('-')}岁 ${pal.heavenlyStem}${pal.earthlyBranch}大限`,
    conclusions: flyGroup(a, table, pal.heavenlyStem, '大限', 2000 + d * 10),
  }));
  const year = new Date().getFullYear();
  const LNConcAll = [0, 1, 2].map((n) => {
    const y = year + n;
    const gz = STEMS[(y - 4) % 10] + BRANCHES[(y - 4) % 12];
    return { Seq: `${y}年 ${gz}`, conclusions: flyGroup(a, table, gz[0], '流年', 3000 + n * 10) };
  });
  return { result: 0, withxl: 1, conclusionall, DYConcAll, LNConcAll };
}

function friendlist(acc) {
  return { result: 0, friendlist: acc.persons.map((p) => {
    const ming = chart(p).a.palaces.find((x) => x.name === '命宫');
    const b = p.Birthinfo;
    return { detail: true, personid: p.personid, name: p.name, icon: p.gender === 1 ? 'm' : 'f',
      birthday: `${b.year}-${String(b.month).padStart(2, '0')}-${String(b.day).padStart(2, '0')}`,
      mainstars: ming.majorStars.map((s) => s.name).join('') || '命无正曜', advlink: '', category: p.category };
  }) };
}

function personFrom(q, personid) {
  return { personid, name: q.name, email: q.email, gender: q.gender, imageindex: q.imageindex, Birthinfo: q.Birthinfo,
    longlitude: Number(q.longlitude), option: q.option | 0, category: q.category | 0 };
}

const now = () => new Date().toISOString().slice(0, 16).replace('T', ' ');

function handle(q) {
  if (q.request === 'adduser') {
    const uid = nextUid++;
    const acc = { pwdmd5: q.pwdmd5, email: q.email, persons: [], points: 0, pointlog: [] };
    acc.persons.push(personFrom(q, nextPersonId++));
    accounts.set(uid, acc);
    return { result: 0, uid };
  }
  const acc = accounts.get(q.uid);
  if (!acc || (q.uid !== 0 && acc.pwdmd5 !== q.pwdmd5)) return { result: 1 };
  const person = acc.persons.find((p) => p.personid === q.personid);
  switch (q.request) {
    case 'friendlist': return friendlist(acc);
    case 'addperson': {
      const p = personFrom(q, nextPersonId++);
      acc.persons.push(p);
      return { result: 0, personid: p.personid };
    }
    case 'editperson': { // the edited person under a new personid: charts cached by the old one go unserved
      if (!person) return { result: 2 };
      const p = personFrom(q, nextPersonId++);
      acc.persons[acc.persons.indexOf(person)] = p;
      return { result: 0, personid: p.personid };
    }
    case 'deleteperson':
      if (!person) return { result: 2 };
      acc.persons.splice(acc.persons.indexOf(person), 1);
      return { result: 0 };
    case 'starcomposition': return person ? starComposition(person) : { result: 2 };
    case 'conclusion': return person ? conclusion(person) : { result: 2 };
    case 'feedback': {
      const pointsadd = (q.feedback || []).length; // one point a score
      acc.points += pointsadd;
      if (pointsadd) acc.pointlog.push({ time: now(), points: pointsadd, reason: q.fbtype ? '大限流年评分' : '论断评分' });
      return { result: 0, points: acc.points, pointsadd };
    }
    case 'getpoint': return { result: 0, pointsnow: String(acc.points), pointlog: acc.pointlog };
    case 'registercode':
      acc.code = { code: q.code, showbirthday: q.showbirthday, showmainstars: q.showmainstars, showstarcomp: q.showstarcomp, showbad: q.showbad };
      return { result: 0 };
    case 'setimage':
      acc.image = q.image;
      return { result: 0 };
    case 'exportall': {
      // the account's cache object: each request's param_json as the activities write it -> its answer
      const cache = { result: 0, '"request":"friendlist"': JSON.stringify(friendlist(acc)) };
      for (const p of acc.persons) {
        cache[`"request":"starcomposition","personid":${p.personid}`] = JSON.stringify(starComposition(p));
        cache[`"request":"conclusion","personid":${p.personid}`] = JSON.stringify(conclusion(p));
      }
      return cache;
    }
    default: return { result: 9 };
  }
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    let answer;
    try {
      answer = handle(JSON.parse(Buffer.concat(chunks).toString('utf8')));
    } catch (e) {
      answer = { result: 9 };
    }
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer));
  });
}).listen(Number(process.argv[2] || 8765), '127.0.0.1', () => console.log('zixuan stand-in listening'));
