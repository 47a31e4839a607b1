#!/usr/bin/env python3
"""Stand-in for the app's HTTP back end (api/<name>.php under /weigh_scale_api/), which can't be had
here. It does the real work on data loaded from seed.json and kept in memory while it runs; every
reply is {"code", "message", "data"}, and a refusal is HTTP 200 with a code other than 200.

Wage rule used by every report: the piece wage of a day is the sum of that day's record amounts; a
day with records also earns the worker's base_salary / 26 (a month of 26 working days) as its base
wage, and the hours from the day's first to its last weighing times the organisation's hourly_rate
as its hourly wage. Each is rounded to cents per day.

Usage: python3 stubs/server.py [port]   (default port 8765; it listens on 127.0.0.1)
"""
import datetime
import email.parser
import email.policy
import hashlib
import json
import os
import random
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

BASE = "/weigh_scale_api/"
ENDPOINTS = {
    "send_code", "login_verify", "login", "login_one_key", "check_version", "get_vip_service", "get_feedback_type",
    "change_password", "has_password", "submit_feedback", "upload_feedback_image", "get_modes", "get_units",
    "get_departments", "get_employees", "add_employee", "update_employee", "delete_employee", "get_categories",
    "add_category", "update_category", "delete_category", "get_products", "add_product", "update_product",
    "delete_product", "get_daily_report", "get_payment_search", "get_measurement_ledger", "get_wage_settlement"}
CODE_TTL = 300
lock = threading.Lock()


def load(path):
    with open(path, encoding="utf-8") as f:
        db = json.load(f)
    today = datetime.date.today()
    products = {p["productid"]: p for p in db["products"]}
    for r in db["records"]:
        day = today - datetime.timedelta(days=r.pop("day"))
        r["work_date"] = day.isoformat()
        r["created_at"] = "%s %s" % (day.isoformat(), r.pop("time"))
        product = products[r["productid"]]
        r["product_name"] = product["productname"]
        r["cateid"] = product["cateid"]
    db["records"].sort(key=lambda r: r["created_at"])
    db["tokens"], db["codes"], db["feedback"] = {}, {}, []
    return db


class Refusal(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


def next_id(rows, key):
    return max([r[key] for r in rows] or [0]) + 1


def find(rows, key, value, orgid=None):
    for r in rows:
        if r[key] == value and (orgid is None or r["orgid"] == orgid):
            return r
    raise Refusal(404, "记录不存在")


def cents(x):
    return round(x + 1e-9, 2)


class Api:
    def __init__(self, db, base_url):
        self.db, self.base_url = db, base_url

    # ---------- login ----------
    def user_by_phone(self, phone):
        for u in self.db["users"]:
            if u["phone"] == phone:
                return u
        raise Refusal(404, "该手机号未注册")

    def login_data(self, user):
        token = secrets.token_hex(16)
        self.db["tokens"][token] = user["userId"]
        return {"token": token, "userId": user["userId"], "userName": user["userName"],
                "phone": user["phone"], "orgid": user["orgid"]}

    def current_user(self, auth):
        token = (auth or "").strip()
        if token.lower().startswith("bearer "):
            token = token[7:].strip()
        user_id = self.db["tokens"].get(token)
        if user_id is None:
            raise Refusal(401, "登录已失效，请重新登录")
        return find(self.db["users"], "userId", user_id)

    def send_code(self, f, auth):
        user = self.user_by_phone(f["phone"])
        code = "%06d" % random.randint(0, 999999)
        self.db["codes"][user["phone"]] = (code, time.time() + CODE_TTL)
        print("SMS to %s: verification code %s (valid 5 minutes)" % (user["phone"], code), flush=True)
        return {"time": datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")}, "验证码已发送"

    def login_verify(self, f, auth):
        user = self.user_by_phone(f["phone"])
        code, expires = self.db["codes"].get(user["phone"], (None, 0))
        if code is None or code != f.get("code") or time.time() > expires:
            raise Refusal(400, "验证码错误或已过期")
        del self.db["codes"][user["phone"]]
        return self.login_data(user), "登录成功"

    def login(self, f, auth):
        user = self.user_by_phone(f["phone"])
        if not user.get("password"):
            raise Refusal(400, "未设置密码，请使用验证码登录")
        if user["password"] != f.get("password"):
            raise Refusal(400, "密码错误")
        return self.login_data(user), "登录成功"

    def login_one_key(self, f, auth):
        token = f.get("loginToken", "")
        prefix = "jv-stand-in:"
        if not token.startswith(prefix):
            raise Refusal(400, "一键登录凭证无效")
        return self.login_data(self.user_by_phone(token[len(prefix):])), "登录成功"

    def has_password(self, f, auth):
        return {"hasPassword": bool(self.current_user(auth).get("password"))}, "success"

    def change_password(self, f, auth):
        user = self.current_user(auth)
        new = f.get("new_password", "")
        if user.get("password") and user["password"] != f.get("old_password"):
            raise Refusal(400, "原密码错误")
        if len(new) < 6:
            raise Refusal(400, "新密码长度不能少于6位")
        user["password"] = new
        return {}, "密码修改成功"

    # ---------- version ----------
    def apk_bytes(self):
        release = self.db["release"]
        return ("WeighScale %s (%d) stand-in package\n" % (release["version_name"], release["version_code"])).encode() * 2048

    def check_version(self, f, auth):
        release = self.db["release"]
        if release["version_code"] <= int(f.get("version_code", 0)):
            return {"has_update": False}, "已是最新版本"
        data = self.apk_bytes()
        return dict(release, has_update=True, file_size=len(data), md5=hashlib.md5(data).hexdigest(),
                    download_url=self.base_url + "download/weighscale_%d.apk" % release["version_code"]), "发现新版本"

    # ---------- profile ----------
    def get_vip_service(self, f, auth):
        return [v for v in self.db["vip_service"] if v["orgid"] == int(f["orgid"])], "success"

    def get_feedback_type(self, f, auth):
        return self.db["feedback_types"], "success"

    def submit_feedback(self, f, auth):
        user = self.current_user(auth)
        if len(f.get("content", "").strip()) < 5:
            raise Refusal(400, "反馈内容至少5个字")
        find(self.db["feedback_types"], "typeid", int(f.get("typeid", 0)))
        feedbackid = next_id(self.db["feedback"], "feedbackid")
        self.db["feedback"].append({"feedbackid": feedbackid, "userId": user["userId"], "type": int(f["type"]),
                                    "typeid": int(f["typeid"]), "content": f["content"], "images": []})
        return {"feedbackid": feedbackid}, "提交成功"

    def upload_feedback_image(self, f, auth):
        user = self.current_user(auth)
        feedback = find(self.db["feedback"], "feedbackid", int(f.get("feedbackid", 0)))
        if feedback["userId"] != user["userId"] or not f.get("image"):
            raise Refusal(400, "图片上传失败")
        feedback["images"].append(len(f["image"]))
        return {}, "上传成功"

    # ---------- lists ----------
    def get_modes(self, f, auth):
        return self.db["modes"], "success"

    def get_units(self, f, auth):
        return self.db["units"], "success"

    def get_departments(self, f, auth):
        orgid = int(f["orgid"])
        return [{"deptid": d["deptid"], "deptname": d["deptname"]} for d in self.db["departments"] if d["orgid"] == orgid], "success"

    def get_employees(self, f, auth):
        orgid, deptid = int(f["orgid"]), int(f.get("deptid", 0))
        rows = [e for e in self.db["employees"] if e["orgid"] == orgid and deptid in (0, e["deptid"])]
        return [self.employee_json(e) for e in rows], "success"

    @staticmethod
    def employee_json(e):
        return {k: v for k, v in e.items() if k != "orgid"}

    def employee_fields(self, f):
        row = {"empcode": f["empcode"].strip(), "empname": f["empname"].strip(), "gender": int(f.get("gender", 1)),
               "birthday": f.get("birthday") or None, "phone": f.get("phone") or None, "deptid": int(f.get("deptid", 0)),
               "position": f.get("position") or None, "hire_date": f.get("hire_date") or None,
               "status": int(f.get("status") or 1), "base_salary": float(f.get("base_salary") or 0),
               "weigh_mode": int(f.get("weigh_mode") or 1), "remark": f.get("remark") or None}
        if not row["empcode"] or not row["empname"]:
            raise Refusal(400, "工号和姓名不能为空")
        return row

    def check_empcode(self, orgid, empcode, empid=None):
        for e in self.db["employees"]:
            if e["orgid"] == orgid and e["empcode"] == empcode and e["empid"] != empid:
                raise Refusal(409, "工号已存在")

    def add_employee(self, f, auth):
        orgid, row = int(f["orgid"]), self.employee_fields(f)
        self.check_empcode(orgid, row["empcode"])
        row.update(orgid=orgid, empid=next_id(self.db["employees"], "empid"))
        self.db["employees"].append(row)
        return {"empid": row["empid"]}, "添加成功"

    def update_employee(self, f, auth):
        orgid = int(f["orgid"])
        row = find(self.db["employees"], "empid", int(f["empid"]), orgid)
        fields = self.employee_fields(f)
        self.check_empcode(orgid, fields["empcode"], row["empid"])
        row.update(fields)
        return {"empid": row["empid"]}, "更新成功"

    def delete_employee(self, f, auth):
        orgid = int(f["orgid"])
        self.db["employees"].remove(find(self.db["employees"], "empid", int(f["empid"]), orgid))
        return {}, "删除成功"

    def get_categories(self, f, auth):
        orgid = int(f["orgid"])
        return [{"cateid": c["cateid"], "catename": c["catename"]} for c in self.db["categories"] if c["orgid"] == orgid], "success"

    def add_category(self, f, auth):
        name = f.get("catename", "").strip()
        if not name:
            raise Refusal(400, "类别名称不能为空")
        row = {"cateid": next_id(self.db["categories"], "cateid"), "catename": name, "orgid": int(f["orgid"])}
        self.db["categories"].append(row)
        return {"cateid": row["cateid"]}, "添加成功"

    def update_category(self, f, auth):
        row = find(self.db["categories"], "cateid", int(f["cateid"]), int(f["orgid"]))
        name = f.get("catename", "").strip()
        if not name:
            raise Refusal(400, "类别名称不能为空")
        row["catename"] = name
        return {"cateid": row["cateid"]}, "修改成功"

    def delete_category(self, f, auth):
        self.db["categories"].remove(find(self.db["categories"], "cateid", int(f["cateid"]), int(f["orgid"])))
        return {}, "删除成功"

    def product_json(self, p):
        cate = next((c for c in self.db["categories"] if c["cateid"] == p["cateid"]), None)
        unit = next((u for u in self.db["units"] if u["unitid"] == p["unitid"]), None)
        return dict({k: v for k, v in p.items() if k != "orgid"},
                    catename=cate["catename"] if cate else None, unitname=unit["unitname"] if unit else None)

    def get_products(self, f, auth):
        orgid, cateid = int(f["orgid"]), int(f.get("cateid", 0))
        rows = [p for p in self.db["products"] if p["orgid"] == orgid and cateid in (0, p["cateid"])]
        return [self.product_json(p) for p in rows], "success"

    def product_fields(self, f):
        row = {"productcode": f.get("productcode", "").strip() or None, "productname": f.get("productname", "").strip(),
               "cateid": int(f.get("cateid", 0)), "price": float(f.get("price") or 0),
               "unitid": int(f.get("unitid") or 1), "modeid": int(f.get("modeid") or 1), "mark": f.get("mark") or None}
        if not row["productname"]:
            raise Refusal(400, "产品名称不能为空")
        find(self.db["categories"], "cateid", row["cateid"], int(f["orgid"]))
        return row

    def add_product(self, f, auth):
        row = self.product_fields(f)
        row.update(orgid=int(f["orgid"]), productid=next_id(self.db["products"], "productid"))
        self.db["products"].append(row)
        return {"productid": row["productid"]}, "添加成功"

    def update_product(self, f, auth):
        row = find(self.db["products"], "productid", int(f["productid"]), int(f["orgid"]))
        row.update(self.product_fields(f))
        return {"productid": row["productid"]}, "修改成功"

    def delete_product(self, f, auth):
        self.db["products"].remove(find(self.db["products"], "productid", int(f["productid"]), int(f["orgid"])))
        return {}, "删除成功"

    # ---------- reports ----------
    def records(self, orgid, start, end, empid=None):
        emps = {e["empid"] for e in self.db["employees"] if e["orgid"] == orgid}
        return [r for r in self.db["records"] if r["empid"] in emps and start <= r["work_date"] <= end
                and (empid is None or r["empid"] == empid)]

    def employee_by_code(self, orgid, empcode):
        for e in self.db["employees"]:
            if e["orgid"] == orgid and e["empcode"] == empcode:
                return e
        raise Refusal(404, "未找到该工号的员工")

    def day_wages(self, orgid, records):
        """(empid, work_date) -> {base, hourly, piece, quantity} following the rule at the top."""
        rate = find(self.db["orgs"], "orgid", orgid)["hourly_rate"]
        days = {}
        for r in records:
            days.setdefault((r["empid"], r["work_date"]), []).append(r)
        wages = {}
        for (empid, day), rows in days.items():
            emp = find(self.db["employees"], "empid", empid)
            times = [datetime.datetime.strptime(r["created_at"], "%Y-%m-%d %H:%M:%S") for r in rows]
            hours = (max(times) - min(times)).total_seconds() / 3600
            wages[(empid, day)] = {"base": cents((emp.get("base_salary") or 0) / 26), "hourly": cents(hours * rate),
                                   "piece": cents(sum(r["amount"] for r in rows)),
                                   "quantity": sum(r["quantity"] for r in rows)}
        return wages

    def get_measurement_ledger(self, f, auth):
        orgid = int(f["orgid"])
        emp = self.employee_by_code(orgid, f.get("empcode", "").strip())
        rows = self.records(orgid, f["start_date"], f["end_date"], emp["empid"])
        wages = self.day_wages(orgid, rows)
        items = []
        for no, r in enumerate(rows, 1):
            w = wages[(emp["empid"], r["work_date"])]
            items.append({"no": no, "detail_id": r["id"], "work_date": r["work_date"], "product_name": r["product_name"],
                          "quantity": r["quantity"], "unit_price": r["unit_price"], "amount": r["amount"],
                          "order_no": r["order_no"], "created_at": r["created_at"], "base_salary": w["base"],
                          "hourly_wage": w["hourly"], "piece_wage_total": w["piece"],
                          "daily_total": cents(w["base"] + w["hourly"] + w["piece"])})
        summary = self.totals(wages.values())
        summary["total_quantity"] = cents(sum(r["quantity"] for r in rows))
        return {"employee": self.short_employee(emp), "summary": summary, "list": items}, "success"

    @staticmethod
    def short_employee(e):
        return {k: e[k] for k in ("empid", "empcode", "empname", "deptid")}

    @staticmethod
    def totals(day_wages):
        day_wages = list(day_wages)
        base = cents(sum(w["base"] for w in day_wages))
        hourly = cents(sum(w["hourly"] for w in day_wages))
        piece = cents(sum(w["piece"] for w in day_wages))
        return {"total_base_salary": base, "total_hourly_wage": hourly, "total_piece_wage": piece,
                "total_salary": cents(base + hourly + piece), "work_days": len(day_wages)}

    def get_payment_search(self, f, auth):
        orgid, stat_type = int(f["orgid"]), f.get("stat_type", "employee")
        wages = self.day_wages(orgid, self.records(orgid, f["start_date"], f["end_date"]))
        rows = []
        if stat_type == "date":
            for day in sorted({d for _, d in wages}):
                part = [w for (e, d), w in wages.items() if d == day]
                t = self.totals(part)
                rows.append({"no": len(rows) + 1, "work_date": day, "total_salary": t["total_salary"],
                             "total_base_salary": t["total_base_salary"], "total_hourly_wage": t["total_hourly_wage"],
                             "total_piece_wage": t["total_piece_wage"], "people_count": len(part)})
        else:
            stat_type = "employee"
            for emp in self.db["employees"]:
                part = [w for (e, d), w in wages.items() if e == emp["empid"]]
                if part:
                    t = self.totals(part)
                    rows.append(dict(t, no=len(rows) + 1, empid=emp["empid"], empcode=emp["empcode"], empname=emp["empname"]))
        return {"stat_type": stat_type, "list": rows}, "success"

    def get_wage_settlement(self, f, auth):
        orgid = int(f["orgid"])
        emp = self.employee_by_code(orgid, f.get("empcode", "").strip())
        rows = self.records(orgid, f["start_date"], f["end_date"], emp["empid"])
        daily, detail = [], {}
        for r in rows:
            hour = int(r["created_at"][11:13])
            period = "凌晨" if hour < 6 else "上午" if hour < 12 else "下午" if hour < 18 else "晚上"
            detail.setdefault(r["work_date"], []).append({
                "id": r["id"], "work_date": r["work_date"], "product_name": r["product_name"], "quantity": r["quantity"],
                "unit_price": r["unit_price"], "amount": r["amount"], "order_no": r["order_no"],
                "created_at": r["created_at"], "time_period": period})
        for day, items in detail.items():
            daily.append({"work_date": day, "day_quantity": cents(sum(i["quantity"] for i in items)),
                          "day_amount": cents(sum(i["amount"] for i in items)), "day_count": len(items)})
        summary = {"total_quantity": cents(sum(r["quantity"] for r in rows)), "total_amount": cents(sum(r["amount"] for r in rows)),
                   "total_count": len(rows), "work_days": len(daily)}
        return {"employee": self.short_employee(emp), "summary": summary, "daily_list": daily, "detail_map": detail}, "success"

    def get_daily_report(self, f, auth):
        orgid, day, report_type = int(f["orgid"]), f["report_date"], f.get("report_type", "overview")
        rows = self.records(orgid, day, day)
        if report_type == "category":
            cats, products = {}, {}
            for r in rows:
                c = cats.setdefault(r["cateid"], {"cateid": r["cateid"], "item_count": 0, "total_quantity": 0.0, "total_amount": 0.0})
                p = products.setdefault(r["productid"], {"productid": r["productid"], "productname": r["product_name"],
                                                         "cateid": r["cateid"], "item_count": 0, "total_quantity": 0.0, "total_amount": 0.0})
                for acc in (c, p):
                    acc["item_count"] += 1
                    acc["total_quantity"] = cents(acc["total_quantity"] + r["quantity"])
                    acc["total_amount"] = cents(acc["total_amount"] + r["amount"])
            for c in cats.values():
                cate = next((x for x in self.db["categories"] if x["cateid"] == c["cateid"]), None)
                c["catename"] = cate["catename"] if cate else None
            product_map = {}
            for p in products.values():
                product_map.setdefault(str(p["cateid"]), []).append(p)
            data = {"category_list": list(cats.values()), "product_map": product_map, "report_date": day}
        else:
            report_type = "overview"
            people = {r["empid"] for r in rows}
            unpaid = {r["empid"] for r in rows if not r["settled"]}
            data = {"total_quantity": cents(sum(r["quantity"] for r in rows)), "total_amount": cents(sum(r["amount"] for r in rows)),
                    "first_time": rows[0]["created_at"] if rows else None, "last_time": rows[-1]["created_at"] if rows else None,
                    "total_count": len(rows), "people_count": len(people), "unpaid_people": len(unpaid),
                    "paid_people": len(people - unpaid), "report_date": day}
        return {"report_type": report_type, "data": data}, "success"


class Handler(BaseHTTPRequestHandler):
    api = None

    def do_GET(self):
        self.handle_call(parse_qs(urlparse(self.path).query))

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length)
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            fields = {}
            for part in message.iter_parts():
                payload = part.get_payload(decode=True)
                fields[part.get_param("name", header="content-disposition")] = (
                    payload if part.get_filename() else payload.decode().strip('"'))
            self.handle_call(fields, parsed=True)
        else:
            self.handle_call(parse_qs(body.decode(), keep_blank_values=True))

    def handle_call(self, query, parsed=False):
        path = urlparse(self.path).path
        if path.startswith(BASE + "download/"):
            return self.reply_bytes(self.api.apk_bytes())
        name = path[len(BASE + "api/"):-len(".php")] if path.startswith(BASE + "api/") and path.endswith(".php") else ""
        if name not in ENDPOINTS:
            return self.reply_json(404, {"code": 404, "message": "接口不存在", "data": None})
        fields = query if parsed else {k: v[-1] for k, v in query.items()}
        try:
            with lock:
                data, message = getattr(self.api, name)(fields, self.headers.get("Authorization"))
            self.reply_json(200, {"code": 200, "message": message, "data": data})
        except Refusal as r:
            self.reply_json(200, {"code": r.code, "message": r.message, "data": None})
        except (KeyError, ValueError) as e:
            self.reply_json(200, {"code": 400, "message": "参数错误: %s" % e, "data": None})

    def reply_json(self, status, obj):
        self.reply_bytes(json.dumps(obj, ensure_ascii=False).encode(), status, "application/json; charset=utf-8")

    def reply_bytes(self, data, status=200, ctype="application/vnd.android.package-archive"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    base_url = "http://127.0.0.1:%d%s" % (port, BASE)
    Handler.api = Api(load(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")), base_url)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("back-end stand-in at %s" % base_url, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
